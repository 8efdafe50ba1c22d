#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes the resource APK and the libraries' R classes
# with Debian's aapt. Usage: build/android.sh main|test (run from the project's root by Maven).
set -euo pipefail
scope=$1
t=target
out=$t/classes
[ "$scope" = test ] && out=$t/test-classes
mkdir -p "$out" "$t/aar-x/$scope"
packages=()
resdirs=()
while IFS= read -r aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar-x/$scope/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    # aapt v1 does not read these forms of modern AARs
    if [ -d "$x/res" ]; then
      find "$x/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
    fi
  fi
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && resdirs+=(-S "$x/res")
  [ -d "$x/assets" ] && mkdir -p $t/merged-assets && cp -r "$x/assets/." $t/merged-assets/
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done < <(find "$t/aar/$scope" -name '*.aar' | sort)

# The resource APK and the library R classes come from the app's resources and the runtime AARs;
# the test AARs only add classes.
[ "$scope" = main ] || exit 0
mkdir -p $t/merged-assets $t/generated-sources/r
target_sdk=$(sed -n 's/.*android:targetSdkVersion="\([0-9]*\)".*/\1/p' src/main/AndroidManifest.xml)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -A $t/merged-assets -I /usr/share/android-framework-res/framework-res.apk \
  --min-sdk-version 26 --target-sdk-version "${target_sdk:-34}" --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
# The committed R.java is the app's R.
rm -f $t/generated-sources/r/app/sollara/R.java
