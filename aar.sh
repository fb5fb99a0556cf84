#!/usr/bin/env bash
# Build step, run by pom.xml: unpacks the AARs that Maven copied to target/aar (their classes into
# target/classes), then builds the resource apk and the libraries' R classes with Debian's aapt.
set -eu
cd target
res=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qo "$j" '*.class' 'META-INF/*.kotlin_module' -d classes || [ $? = 11 ]
  done
  if [ -d "$d/res" ]; then
    # aapt v1 takes no <id name=.../> and doesn't know android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
mkdir -p generated-sources/aapt
aapt package -f -m --non-constant-id --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -J generated-sources/aapt --custom-package androidx.work \
  --extra-packages androidx.core:androidx.swiperefreshlayout:androidx.startup:androidx.lifecycle.runtime \
  -F resources.ap_
