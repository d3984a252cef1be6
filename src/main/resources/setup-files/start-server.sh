#!/bin/sh
# Starts the Zenvenex server from this folder. Jars in lib/ are on the class path, and apps
# can load more at run time through the server class loader.
cd "$(dirname "$0")" || exit 1
exec java -Xshare:off -Djava.system.class.loader=com.jalsalix.aussomserver.ZenvenexServerClassLoader \
  -Daussomserver.key="__ZENVENEX_KEY__" \
  -cp "__ZENVENEX_JAR__:lib/*" com.jalsalix.aussomserver.Main -s "$@"
