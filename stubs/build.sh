#!/usr/bin/env bash
# Builds the stand-in for the plusrenderer core (not the real core) from stubs/*.c.
# Usage: build.sh OUT JAVA_HOME; writes OUT/natives/plusrenderer/linux-$(uname -m)/libplusrenderer_ffi.so
set -eu
out="$1/natives/plusrenderer/linux-$(uname -m)"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$2/include" -I"$2/include/linux" \
    -o "$out/libplusrenderer_ffi.so" "$(dirname "$0")"/*.c -lm
