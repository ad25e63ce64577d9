# Updates the VM agent service from the files uploaded next to this script: the Visual C++ runtimes, the package
# archive (unpacked with the uploaded 7z.exe) and the registry file.
$ErrorActionPreference = "Stop"
$Source = Split-Path -Parent $MyInvocation.MyCommand.Path
$SevenZip = Join-Path $Source "7z.exe"
$Log = Join-Path $env:TEMP "vmagent-update.log"
function Write-Log([string] $Text) {
    Add-Content -Path $Log -Value ("{0} {1}" -f (Get-Date -Format s), $Text)
}

try {
    Write-Log "Updating $ServiceDisplayName to $ProductVersion in $TransporterInstallLocation"
    if (-not $SkipVcRedist) {
        foreach ($Redist in Get-ChildItem -Path $Source -Filter "vc-redist*.exe") {
            $Process = Start-Process -FilePath $Redist.FullName -ArgumentList "/install", "/quiet", "/norestart" -Wait -PassThru
            if ($VcRedistSuccessCodes -notcontains "$($Process.ExitCode)") {
                Write-Log "$($Redist.Name) failed with $($Process.ExitCode), going on without it"
            }
        }
    }

    Stop-Service -Name $ServiceName -Force -ErrorAction SilentlyContinue
    & $SevenZip x -y "-o$TransporterInstallLocation" (Join-Path $Source $PackageFile.Replace("_", "-")) | Out-Null
    if ($LASTEXITCODE -ne 0) {
        Write-Log "Unpacking $PackageFile failed with $LASTEXITCODE"
        exit $LASTEXITCODE
    }
    & reg.exe import (Join-Path $Source $RegistryFile) | Out-Null
    Start-Service -Name $ServiceName
    Write-Log "$ServiceDisplayName updated"
    exit 0
} catch {
    Write-Log "Update failed: $_"
    exit 1
}
