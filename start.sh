#!/usr/bin/env bash
# The start: builds, runs the API stand-in and the app under Robolectric at its launcher activity, then the
# steps of FILE (or of standard input): "tap ID", "type ID TEXT", "swipe ID", "back", "wait MS", one a line. After each
# step it prints the visible screen's text and saves target/screens/NN.png. Further arguments go to maven,
# e.g. -Dcard.location.city=上海.
set -euo pipefail
cd "$(dirname "$0")"
steps="${1:-}"
shift || true
if [ -z "$steps" ]; then
  steps=$(mktemp)
  cat > "$steps"
fi
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dsteps="$(realpath "$steps")" "$@"
