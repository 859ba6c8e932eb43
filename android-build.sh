#!/usr/bin/env bash
# Puts the AARs' classes on the class paths, makes R.java and the resource apk with Debian's aapt,
# and writes Robolectric's test_config.properties. Called by the pom with the target folder.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

paquetes=()
recursos=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    nombre=$(basename "$aar" .aar)
    destino=$target/classes
    # Test-only AARs (brought by Robolectric) go to the test class path.
    if [ ! -e "$target/aars/$nombre.aar" ]; then
        destino=$target/test-classes
    elif [ "${aar%/*}" = "$target/test-aars" ]; then
        continue
    fi
    dir=$target/aar/$nombre
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$destino"
    done
    if [ "$destino" = "$target/classes" ]; then
        paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        # The androidx AARs' res clash with support 28: their classes are enough.
        case "$nombre" in
            androidx.*) ;;
            *) [ -d "$dir/res" ] && recursos+=(-S "$dir/res") ;;
        esac
    fi
done

extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${recursos[@]}" \
    $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.pelnevex.apolo_taxi
EOF
