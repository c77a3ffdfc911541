#!/usr/bin/env bash
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:copy -Dartifact=com.github.azbh111:craftbukkit-1.8.8:R -DoutputDirectory=server
mkdir -p server/plugins
cp target/DeopDem.jar server/plugins/
cd server
echo eula=true > eula.txt
exec java -cp craftbukkit-1.8.8-R.jar org.bukkit.craftbukkit.Main
