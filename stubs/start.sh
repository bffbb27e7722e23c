#!/usr/bin/env bash
# Starts the stand-ins (Microsoft 365 on 127.0.0.1:443, the portal on 127.0.0.1:8090, MongoDB on
# 127.0.0.1:27017 holding the portal's records and a backup batch to work on) and then the program
# on port 8080. The stand-ins stop when this script ends.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p stubs/.run data/mnt
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=stubs/.run/classpath.txt
bash stubs/standins.sh start > /dev/null
trap 'kill $(jobs -p) 2>/dev/null; bash stubs/standins.sh stop' EXIT
java -cp "$(cat stubs/.run/classpath.txt)" stubs/mongo/MongoStandIn.java 27017 backend \
	stubs/portal/records.json stubs/portal/work.json > stubs/.run/mongo.log 2>&1 &
until grep -q listening stubs/.run/mongo.log; do sleep 1; done
java $(cat stubs/.run/jvm-flags.txt) -jar target/backend-1.0.0.jar "$@"
