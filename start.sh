#!/usr/bin/env bash
# Starts the app in its host (Robolectric) against the Open-Meteo replacement in stubs/, and prints
# what the screen shows. The replacement runs in the background and is stopped afterwards.
set -euo pipefail
cd "$(dirname "$0")"
log=$(mktemp)
java stubs/open-meteo/OpenMeteo.java 0 > "$log" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null; rm -f "$log"' EXIT
until url=$(grep -o 'http://127.0.0.1:[0-9]*' "$log"); do
  kill -0 $stub 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.2
done
mvn -q -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dopen-meteo.url="$url"
