#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources), run from the project's root with the
# JDK's home as its argument. It unpacks the AARs that maven-dependency-plugin copied, links the
# resources with Debian's aapt into R.java and target/resources.ap_, tells Robolectric where they
# are, and builds the host stand-in of libnative.so (stubs/native/native.c).
set -euo pipefail
shopt -s nullglob
java_home=$1
t=target

for d in $t/aar/*/ $t/test-aar/*/; do
  (cd "$d" && unzip -qo '*.aar')
  # What aapt v1 cannot read in these AARs' resources, rewritten (each rewrite is idempotent).
  rm -rf "$d"res/*-v3[0-9]*
  find "$d"res -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} + 2>/dev/null || true
  find "$d"res -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
done

# The libraries' classes: the app's to target/classes, the test AARs' to a folder of their own.
mkdir -p $t/classes $t/test-aar-classes
for j in $t/aar/*/classes.jar $t/aar/*/libs/*.jar; do unzip -qo "$j" -d $t/classes; done
for j in $t/test-aar/*/classes.jar; do unzip -qo "$j" -d $t/test-aar-classes; done

# App resources first (highest priority), then each AAR's; an R for the app and every library
# package but androidx.cardview, whose R.java is in src.
res=() packages=()
for d in $t/aar/*/; do
  [ -d "$d"res ] && res+=(-S "$d"res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)
  [ "$p" != androidx.cardview ] && packages+=("$p")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
EOF

mkdir -p $t/native
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
  stubs/native/native.c -o $t/native/libnative.so
