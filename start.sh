#!/usr/bin/env bash
# Starts the real Spigot 1.8.8 server with WhackAMole in it; its console reads standard input.
# SERVER_DIR (default: server) is the server's folder, PORT (default: 25565) its port.
# Starting it accepts the Minecraft EULA for whoever runs it.
set -e
root=$(cd "$(dirname "$0")" && pwd)
cd "$root"
jar=target/WhackAMole.jar
if [ ! -f $jar ] || [ -n "$(find src pom.xml -newer $jar)" ]; then mvn -q -B package; fi
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p "${SERVER_DIR:=server}/plugins"
cp $jar "$SERVER_DIR/plugins/"
cd "$SERVER_DIR"
echo eula=true > eula.txt
[ -f server.properties ] || printf 'online-mode=false\nuse-native-transport=false\n' > server.properties
exec java -cp "$(cat "$root/target/classpath.txt")" org.bukkit.craftbukkit.Main --nojline --port "${PORT:-25565}" nogui
