#!/bin/sh
# Builds the game and starts it in MicroEmulator's window at 240x320. Saves (RecordStores) are
# kept on disk in ~/.microemulator, so they survive a restart.
cd "$(dirname "$0")"
mvn -q -DskipTests package || exit 1
exec java -cp "$(cat target/classpath.txt):target/classes" org.microemu.app.Main \
    --resizableDevice 240 320 --rms file jdev.CatMID "$@"
