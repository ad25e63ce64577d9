# Stand-in for the maker's Active Directory recovery script msad-recovery-service.ps1 (not available here); used in production mode only, outside it the AD emulator answers.
