#!/usr/bin/env bash
# Builds the native stand-in (stubs/native/*.c) once for this machine's architecture and installs
# it under each library name that the Java code loads.
# Usage: native.sh <stubs/native> <output directory> <java.home>
set -euo pipefail
SRC=$1 OUT=$2 JH=$3
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$OUT/libgamestub.so" "$SRC"/*.c
for lib in il2cpp MufSDK MufCustomerService mgrp multinetwork; do
  cp "$OUT/libgamestub.so" "$OUT/lib$lib.so"
done
