
# Removes the transporter service, its firewall rule, its registry entries and its folder.
$ErrorActionPreference = "Continue"
$Log = Join-Path $env:TEMP "transporter-uninstall.log"
function Write-Log([string] $Text) {
    Add-Content -Path $Log -Value ("{0} {1}" -f (Get-Date -Format s), $Text)
}

Write-Log "Removing $ServiceDisplayName from $TransporterInstallLocation"
if (Get-Service -Name $ServiceName -ErrorAction SilentlyContinue) {
    Stop-Service -Name $ServiceName -Force
    & sc.exe delete $ServiceName | Out-Null
}
Remove-NetFirewallRule -DisplayName $ServiceDisplayName -ErrorAction SilentlyContinue
& reg.exe delete "HKLM\SOFTWARE\JavaSoft\Prefs\$RegistryHiveKey\$RegistryProductKey" /f | Out-Null
Remove-Item -Path $TransporterInstallLocation -Recurse -Force -ErrorAction SilentlyContinue
Write-Log "$ServiceDisplayName removed"
exit 0
