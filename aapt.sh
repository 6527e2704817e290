#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar, puts their classes
# in target/classes, and links the app's resources with theirs into target/resources.ap_, writing
# the libraries' R classes to target/generated-sources/r (the app's and androidx.fragment's are committed).
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) reads an id resource only in its <item type="id"> form.
    find "$dir/res" -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.swiperefreshlayout
rm generated-sources/r/com/prilavio/app/R.java
