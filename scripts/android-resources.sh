#!/usr/bin/env bash
# What the Android Gradle plugin does before javac, for the Maven build: puts the AAR libraries'
# classes on the class path, compiles the app's, Capacitor's and the libraries' resources and
# assets with Debian's aapt into target/app.apk (the apk Robolectric reads), and writes the
# libraries' R classes. The app's own R is the committed src/main/java/com/torlabex/app/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$out/aar-res" "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/aar-res" "$out/generated-sources/r" "$out/assets" "$out/classes"

resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-res/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -x 'META-INF/*' -d "$out/classes"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
    if [ -d "$dir/res" ]; then
        # aapt is older than these libraries: it lacks the API 31 attribute lStar and reads an
        # id only in its long form.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e '/<attr name="android:lStar"\/>/d' \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        resources+=(-S "$dir/res")
    fi
done

cp -r src/main/assets/. "$capacitor/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${resources[@]}" -A "$out/assets" \
    -J "$out/generated-sources/r" --extra-packages "$packages" \
    -F "$out/app.apk"
rm "$out/generated-sources/r/com/torlabex/app/R.java"
