#!/bin/bash
# Builds the JNI replacements in this folder into $1 (libalrira.so, libjoidec.so), with the JDK at $2.
set -euo pipefail
out=$1; jdk=$2; here=$(dirname "$0")
mkdir -p "$out"
inc=(-I"$jdk/include" -I"$jdk/include/linux")
for lib in alrira joidec; do
  [ -f "$here/$lib.c" ] || continue
  gcc -shared -fPIC -O2 -Wall "${inc[@]}" -o "$out/lib$lib.so" "$here/$lib.c" $(cat "$here/$lib.libs" 2>/dev/null || true)
done
