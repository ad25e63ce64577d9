@echo off
rem Updates the transporter in {0} from the files uploaded there. The update stops the transporter service that runs
rem this file; when the server loses the command, it polls the transporter version file until the new one answers.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "{0}\install.ps1"
exit /b %ERRORLEVEL%
