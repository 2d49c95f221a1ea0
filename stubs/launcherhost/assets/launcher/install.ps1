# WelmeBex Launcher installer - stand-in served by the stand-in download host (stubs/launcherhost),
# not the real bootstrap script. It downloads nothing and starts no launcher: it writes a small
# placeholder below %LOCALAPPDATA% and prints the lines the installer reads.
param(
    [switch]$DryRun,
    [switch]$NoStart
)
$ErrorActionPreference = 'Stop'
$arch = if ($env:WELMEBEX_ARCH) { $env:WELMEBEX_ARCH } elseif ($env:PROCESSOR_ARCHITECTURE -eq 'ARM64') { 'arm64' } else { 'x64' }

Write-Output "WelmeBex Launcher for windows-$arch"
Write-Output "Downloading welmebex-launcher-windows-$arch (stand-in: nothing is fetched) ..."
Write-Output "Checksum OK"
if ($DryRun) {
    Write-Output "Dry run finished: nothing was changed"
    exit 0
}
$dir = Join-Path $env:LOCALAPPDATA 'WelmeBex Launcher'
Write-Output "Installing to $dir ..."
New-Item -ItemType Directory -Force -Path $dir | Out-Null
Set-Content -Path (Join-Path $dir 'welmebex-launcher.cmd') -Value "@echo WelmeBex Launcher placeholder (windows-$arch) from the stand-in install.ps1"
Write-Output "Installed $dir\welmebex-launcher.cmd"
if (-not $NoStart) {
    Write-Output "Starting WelmeBex Launcher ..."
}
exit 0
