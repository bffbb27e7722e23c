#!/usr/bin/env bash
# Starts the stand-ins (MongoDB on 127.0.0.1:27017) and then the program on port 8080.
# Stand-ins started here stop when this script ends.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p stubs/.run
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=stubs/.run/classpath.txt
java -cp "$(cat stubs/.run/classpath.txt)" stubs/mongo/MongoStandIn.java stubs/portal/records.json 27017 backend \
	> stubs/.run/mongo.log 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
until grep -q listening stubs/.run/mongo.log; do sleep 1; done
java -jar target/backend-1.0.0.jar "$@"
