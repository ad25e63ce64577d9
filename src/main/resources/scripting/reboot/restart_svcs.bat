@echo off
rem Restarts the product services. RebootOperation runs this from the product's working folder.
if exist stopsvcs.bat if exist startsvcs.bat (
    start "" /b cmd /c "timeout /t 2 >nul & call stopsvcs.bat & call startsvcs.bat"
    exit /b 0
)
echo No service scripts (stopsvcs.bat, startsvcs.bat) in %CD%; nothing restarted
exit /b 1
