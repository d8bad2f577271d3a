/*
 * Holds one organization category's numeric ID, name and a mutable selected flag; only the flag
 * has a setter, and all fields stay public.
 */
package kz.garmelia.antispam;

public class Dict_OrganizationCategoryItem
{
	public int ID;
	public String Name;
	public boolean Selected;
	
	public Dict_OrganizationCategoryItem(int ID, String Name, boolean Selected)
	{
		this.ID = ID;
		this.Name = Name;
		this.Selected = Selected;
	}
	
	public String getName()
	{
		return Name;
	}
	
	public boolean isSelected()
	{
		return Selected;
	}
	
	public void setSelected(boolean Selected)
	{
		this.Selected = Selected;
	}
}
