#!/bin/sh
# WelmeBex Launcher installer - stand-in served by the stand-in download host (stubs/launcherhost),
# not the real bootstrap script. It downloads nothing and starts no launcher: it writes a small
# placeholder welmebex-launcher below the prefix and prints the lines the installer reads.
# Usage: install.sh [--dry-run] [--no-start] [--prefix DIR]; WELMEBEX_ARCH overrides the CPU.
set -e
dry_run=0
no_start=0
prefix=$HOME
while [ $# -gt 0 ]; do
    case $1 in
    --dry-run) dry_run=1 ;;
    --no-start) no_start=1 ;;
    --prefix)
        [ $# -ge 2 ] || { echo "install.sh: --prefix needs a directory" >&2; exit 2; }
        prefix=$2
        shift
        ;;
    *) echo "install.sh: unknown option: $1" >&2; exit 2 ;;
    esac
    shift
done

case $(uname -s) in
Darwin) os=macos ;;
*) os=linux ;;
esac
cpu=${WELMEBEX_ARCH:-$(uname -m)}
case $cpu in
x86_64 | amd64 | x64) arch=x64 ;;
aarch64 | arm64) arch=arm64 ;;
*) echo "install.sh: unsupported CPU: $cpu" >&2; exit 3 ;;
esac

echo "WelmeBex Launcher for $os-$arch"
echo "Downloading welmebex-launcher-$os-$arch (stand-in: nothing is fetched) ..."
echo "Checksum OK"
if [ $dry_run = 1 ]; then
    echo "Dry run finished: nothing was changed"
    exit 0
fi
echo "Installing to $prefix/.local/bin ..."
mkdir -p "$prefix/.local/bin"
printf '#!/bin/sh\necho "WelmeBex Launcher placeholder (%s-%s) from the stand-in install.sh"\n' "$os" "$arch" \
    > "$prefix/.local/bin/welmebex-launcher"
chmod +x "$prefix/.local/bin/welmebex-launcher"
echo "Installed $prefix/.local/bin/welmebex-launcher"
if [ $no_start = 1 ]; then
    exit 0
fi
if [ -z "${DISPLAY:-}" ] && [ -z "${WAYLAND_DISPLAY:-}" ]; then
    echo "No graphical session: start it later with welmebex-launcher"
else
    echo "Starting WelmeBex Launcher ..."
fi
