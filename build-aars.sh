#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aar (classes into the class folders) and has
# Debian's aapt compile the manifest and every AAR's resources into R classes and TARGET/kioskhelper.ap_.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$scope" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      # aapt wants <item type="id" name="x"/> where newer AARs write <id name="x"/>
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$(dirname "$0")/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/kioskhelper.ap_"
