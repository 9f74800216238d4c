#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class path and
# compiles the app's res/ with theirs through Debian's aapt into target/resources.ap_ and R classes.
# Usage: tools/aapt.sh <target dir> <generated sources dir>
set -euo pipefail
target=$1 gen=$2

unpack() { # <aar folder> <classes folder>
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# aapt1 can't read three forms that newer library res uses.
find "$target/aar/main" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
find "$target/aar/main" -path '*/res/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

# The app's res first, then the libraries from most to least dependent: the first match wins.
res=(-S src/main/res)
for lib in material appcompat appcompat-resources constraintlayout coordinatorlayout drawerlayout \
  viewpager2 recyclerview swiperefreshlayout cardview transition fragment activity viewpager \
  vectordrawable-animated vectordrawable customview core core-ktx lifecycle-runtime lifecycle-viewmodel \
  savedstate activity-ktx annotation-experimental; do
  for dir in "$target"/aar/main/"$lib"-[0-9]*/res; do if [ -d "$dir" ]; then res+=(-S "$dir"); fi; done
done

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages androidx.appcompat.resources:androidx.appcompat:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:com.google.android.material:androidx.recyclerview:androidx.savedstate:androidx.swiperefreshlayout:androidx.transition:androidx.viewpager2
# The committed R classes of these two packages keep their ids and are the ones compiled.
rm -f "$gen/app/fenvovo/android/R.java" "$gen/androidx/recyclerview/R.java"
