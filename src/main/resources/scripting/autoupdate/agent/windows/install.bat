@echo off
rem Updates the VM agent in {0} from the files uploaded there. The update stops the agent service that runs this
rem file; when the server loses the command, it polls the agent version file until the new one answers.
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "{0}\install.ps1"
exit /b %ERRORLEVEL%
