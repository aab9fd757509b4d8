#!/usr/bin/env bash
# Android build steps Maven cannot do: Debian tools, Capacitor from npm, AAR contents on the
# class paths, and R classes plus the resource package from aapt. Run by Maven (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
T=target

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
npm ci --no-audit --no-fund --loglevel=error

# Each AAR: its classes go on the class path, its resources to aapt.
resources=(-S src/main/res -S "$CAPACITOR/res")
packages=com.getcapacitor.android
for scope in main test; do
    classes=$T/classes
    [ "$scope" = test ] && classes=$T/test-classes
    mkdir -p "$classes"
    for aar in "$T"/aar/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/exploded/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/>; it reads <item type="id" name="x"/>.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            resources+=(-S "$dir/res")
        fi
        if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    done
done

rm -rf "$T/assets" && mkdir -p "$T/assets" "$T/generated-sources/r"
cp -r src/main/assets/. "$CAPACITOR/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${resources[@]}" -A "$T/assets" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/resources.ap_"
