#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied into target/aars: puts their classes
# on the class path (target/classes), links their resources and the app's with Debian's aapt into
# com.w38s.R, each library's R and a resource APK, and points Robolectric at that APK.
set -euo pipefail
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aars/*.aar; do
    n=$(basename "$a" .aar); d="$t/aars/$n/"
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
    done
    [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ] || continue
    cp -r "$d"res "$t/aar-res/$n"
    # aapt v1 takes the libraries' resources after three edits, and without API 31's lStar
    find "$t/aar-res/$n" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    find "$t/aar-res/$n" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$t/aar-res/$n")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)")
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.w38s\n' \
    "$PWD/$t/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
