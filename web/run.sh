#!/usr/bin/env bash
# Starts the applet in IcedTea-Web: builds target/yavs.jar when it is missing, serves it and web/
# on 127.0.0.1:8765 (the port of the codebase in web/yavs.jnlp), and runs javaws on the JNLP in
# the display that DISPLAY names. The server stops when the javaws window is closed.
set -eu
cd "$(dirname "$0")/.."
[ -f target/yavs.jar ] || mvn -B -q package -DskipTests
dir=$(mktemp -d)
cp target/yavs.jar web/* "$dir"
python3 -m http.server 8765 --bind 127.0.0.1 --directory "$dir" >/dev/null 2>&1 &
server=$!
trap 'kill $server; rm -rf "$dir"' EXIT
sleep 1
javaws -Xnofork http://localhost:8765/yavs.jnlp
