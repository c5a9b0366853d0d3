#!/bin/bash
# Run by the build: fetches the Ruffle web player, the npm package @ruffle-rs/ruffle at the given
# version (ruffle.js, its core .js and .wasm files), and unpacks it into <folder>/ruffle, a folder
# that AarTool packs as the app's assets/ruffle (RuffleActivity serves them from assets/ruffle). Nothing of
# it is committed. The tarball stays in target/ and in npm's own cache, so later builds, and a
# clean checkout on a machine that fetched it once, need no network.
# Usage: ruffle-assets.sh <folder> <version>
set -euo pipefail
out="$1"
spec="@ruffle-rs/ruffle@$2"
tgz="$out/ruffle-rs-ruffle-$2.tgz"
if [ ! -f "$tgz" ]; then
  if ! command -v npm >/dev/null 2>&1; then
    echo "[ruffle] npm is needed to fetch $spec, the Flash player's files: apt-get install npm" >&2
    exit 1
  fi
  mkdir -p "$out"
  if ! (cd "$out" && npm pack --prefer-offline --silent "$spec" >/dev/null); then
    echo "[ruffle] could not fetch $spec from the npm registry or npm's cache: the Flash player's files (assets/ruffle) are missing" >&2
    exit 1
  fi
fi
rm -rf "$out/ruffle"
mkdir -p "$out/ruffle"
tar -xzf "$tgz" -C "$out/ruffle" --strip-components=1
