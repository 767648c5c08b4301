#!/bin/bash
# Quick javac of the whole compile set into $1 (default /tmp/jc), for checking errors without Maven.
# Needs one earlier `mvn generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt`.
cd "$(dirname "$0")/../.."
OUT=${1:-/tmp/jc}; mkdir -p "$OUT"
find src/main/java stubs/java target/generated-sources/r -name '*.java' 2>/dev/null \
  | grep -vE 'com/bravaro/dev/android/(MainMediaAgent|LayoutMediaAgent|MediaAgent|MediaAgentFactory|MediaScheduler|MediaWrapper|TickerAgent|OnMediaPlayed)\.java|com/talrarex/sdk4/|com/zalmevik/hotel/HisenseManager\.java' > "$OUT/files.txt"
javac -nowarn -Xmaxerrs 5000 -encoding UTF-8 --release 17 -proc:none -d "$OUT" \
  -cp "target/classes:$(cat target/cp.txt)" @"$OUT/files.txt" 2>&1
