#!/bin/sh
# Writes the game's data files and placeholder images into src/main/resources.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/tools
javac -d target/tools tools/*.java
java -Djava.awt.headless=true -cp target/tools MakeData src/main/resources
