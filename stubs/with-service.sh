#!/bin/bash
# Starts the stub web service (stubs/webservice) on this machine, waits until it answers, runs the
# given command, then stops the service. Usage: bash stubs/with-service.sh COMMAND...
cd "$(dirname "$0")/.."
java stubs/webservice/AntiSpamWebService.java stubs/webservice/data.txt 18085 &
SERVICE=$!
trap 'kill $SERVICE 2>/dev/null' EXIT
until (echo > /dev/tcp/127.0.0.1/18085) 2>/dev/null; do
	kill -0 $SERVICE 2>/dev/null || { echo "The stub web service did not start." >&2; exit 1; }
	sleep 0.2
done
"$@"
