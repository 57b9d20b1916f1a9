#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries that maven-dependency-plugin
# copied to target/aar-files, puts their classes in target/classes, and makes R.java (for the app
# and for every library package) and target/resources.ap_ with Debian's aapt2.
set -euo pipefail
base=$1 target=$2 framework=$3
mkdir -p "$target/aar" "$target/flat" "$target/classes" "$target/generated-sources/r"
flats=() packages=()
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar) dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class'
    done
    [ -d "$dir/res" ] && aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
  fi
  [ -f "$target/flat/$name.zip" ] && flats+=(-R "$target/flat/$name.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# The app's own resources go last, so that they win over the libraries'.
aapt2 compile --dir "$base/src/main/res" -o "$target/flat/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${flats[@]}" -R "$target/flat/app.zip" -A "$base/src/main/assets" \
  --java "$target/generated-sources/r" --extra-packages "$extra"
# The app writes its own com.melleno.selene.Manifest (the content provider's permission).
rm -f "$target/generated-sources/r/com/melleno/selene/Manifest.java"
