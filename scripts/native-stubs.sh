#!/usr/bin/env bash
# Builds the stand-ins of the Unity engine's native libraries (stubs/native/*.c) into
# target/native/lib<name>.so, which surefire puts on java.library.path, so that
# System.loadLibrary("main"/"unity"/"bootstrap") works under Robolectric.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out="$base/target/native"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for c in "$base"/stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$(basename "$c" .c).so" "$c"
done
