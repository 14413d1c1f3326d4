#!/bin/sh
# Lays out a Node toolchain for the web sandbox on this machine, in the shape the app's
# prepared sandbox has (SandboxBootstrap.BootstrapPaths): DIR/lib/libnode.so (the machine's node),
# DIR/lib/libesbuild.so (esbuild's binary), DIR/npm (the machine's npm) and DIR/node_modules with
# the vendored build tools, installed from the npm registry. Point the app at it with
# SandboxFlags.setMachineToolchainDir(context, DIR).
set -e
DIR="$1"
[ -n "$DIR" ] || { echo "usage: $0 DIR" >&2; exit 2; }
mkdir -p "$DIR/lib"
cd "$DIR"
if [ ! -f node_modules/vite/package.json ]; then
  echo '{"name":"sandbox-toolchain","private":true}' > package.json
  npm install --no-audit --no-fund --loglevel=error \
    vite@^5.4.10 @vitejs/plugin-react@^4.3.3 typescript@^5.6.3 \
    react@^18.3.1 react-dom@^18.3.1 @types/react@^18.3.12 @types/react-dom@^18.3.1
fi
ln -sfn "$(readlink -f "$(command -v node)")" lib/libnode.so
ln -sfn "$(ls -d "$DIR"/node_modules/@esbuild/*/bin/esbuild | head -1)" lib/libesbuild.so
ln -sfn "$(dirname "$(dirname "$(readlink -f "$(command -v npm)")")")" npm
