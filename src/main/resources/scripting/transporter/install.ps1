
# Installs (or updates) the transporter as a Windows service from the files next to this script.
$ErrorActionPreference = "Stop"
$Source = Split-Path -Parent $MyInvocation.MyCommand.Path
$Log = Join-Path $env:TEMP "transporter-install.log"
function Write-Log([string] $Text) {
    Add-Content -Path $Log -Value ("{0} {1}" -f (Get-Date -Format s), $Text)
}

try {
    Write-Log "Installing $ServiceDisplayName $ProductVersion to $TransporterInstallLocation"
    if (-not $SkipVcRedist) {
        foreach ($Redist in Get-ChildItem -Path $Source -Filter "vc_redist*.exe") {
            $Process = Start-Process -FilePath $Redist.FullName -ArgumentList "/install", "/quiet", "/norestart" -Wait -PassThru
            if ($VcRedistSuccessCodes -notcontains "$($Process.ExitCode)") {
                if ($Redist.Name -eq "vc_redist.x64.exe" -and -not $VcRedistOptional) {
                    Write-Log "$($Redist.Name) failed with $($Process.ExitCode)"
                    exit $Process.ExitCode
                }
                Write-Log "$($Redist.Name) failed with $($Process.ExitCode), going on without it"
            }
        }
    }

    $Existing = Get-Service -Name $ServiceName -ErrorAction SilentlyContinue
    if ($Existing) {
        if (-not $IsUpdate) {
            Write-Log "$ServiceDisplayName is installed already"
            exit 2
        }
        Stop-Service -Name $ServiceName -Force
    }

    New-Item -ItemType Directory -Force -Path $TransporterInstallLocation | Out-Null
    Get-ChildItem -Path $Source -Exclude "vc_redist*.exe", "install.bat", "install.ps1", "install.reg" |
        Copy-Item -Destination $TransporterInstallLocation -Recurse -Force

    $Binary = Join-Path $TransporterInstallLocation $ServiceBinary
    if (-not $Existing) {
        New-Service -Name $ServiceName -BinaryPathName "`"$Binary`" $TransporterPort" -DisplayName $ServiceDisplayName `
            -Description $ServiceDescription -StartupType Automatic | Out-Null
        New-NetFirewallRule -DisplayName $ServiceDisplayName -Direction Inbound -Protocol TCP -LocalPort $FirewallPorts `
            -Action Allow | Out-Null
    }
    & reg.exe import (Join-Path $Source $RegistryFile) | Out-Null
    Start-Service -Name $ServiceName
    Write-Log "$ServiceDisplayName installed"
    exit 0
} catch {
    Write-Log "Installation failed: $_"
    exit 1
}
