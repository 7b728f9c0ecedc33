#!/usr/bin/env bash
# Starts the game in MicroEmulator's phone window. The first phone holds BlueCove's emulated
# Bluetooth radio; a second phone for a Bluetooth battle joins it: ./phone.sh second
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
radio=true
[ "${1:-}" = second ] && radio=false
exec java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=$radio \
    -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --propertiesjad game.jad GameMidlet
