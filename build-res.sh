# Unpacks the AARs into target/classes; aapt links all resources into target/res.apk and the libraries' R
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() pkgs=com.getcapacitor.android
mkdir -p classes generated-sources/r
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  # aapt knows neither <id name=".."/> nor android:lStar (API 31)
  sed -i -E 's#<id name="([^"]*)"/>#<item name="\1" type="id"/>#; /<attr name="android:lStar"\/>/d' "$d"/res/values/values.xml 2>/dev/null || true
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages $pkgs
# ColorStateListInflaterCompat reads ColorStateListItem_android_lStar on API 31 and up
sed -i -E 's/^( *public static final int ColorStateListItem_)lStar( *= *[0-9]+;)/&\n\1android_lStar\2/' generated-sources/r/androidx/core/R.java
