#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# dependency:copy-dependencies put in target/aar, puts their classes on the class path, and builds
# R and the resource package with Debian's aapt, then writes Robolectric's test_config.properties.
# Usage: build-res.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
top=$(pwd)
t=$top/target

# unpack <aar folder> <classes folder>: each AAR once, its classes.jar and libs/*.jar into classes
unpack() {
    for aar in "$t/aar/$1"/*.aar; do
        dir=$t/aar-unpacked/$1/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue
        mkdir -p "$dir" "$2"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        [ -d "$dir/res" ] || continue
        # aapt v1 rejects three aapt2-only forms: rewrite them
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
            's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
             s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
             s/<attr format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    done
}
unpack main "$t/classes"
unpack test "$t/test-classes"

apk=$t/resources.ap_
gen=$t/generated-sources/r
changed=$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$t/aar-unpacked" -newer "$apk" 2>/dev/null | head -1 || true)
if [ ! -f "$apk" ] || [ -n "$changed" ]; then
    args=()
    packages=()
    for dir in "$t"/aar-unpacked/main/*; do
        [ -d "$dir/res" ] || continue
        args+=(-S "$dir/res")
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
        # androidx.cardview keeps its checked-in R
        [ "$package" = androidx.cardview ] || packages+=("$package")
    done
    rm -rf "$gen"
    mkdir -p "$gen"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
        -A src/main/assets -I "$framework" -J "$gen" -F "$apk" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")"
fi

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.norvavik.freesound
EOF
