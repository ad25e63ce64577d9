@rem Stand-in for the maker's Active Directory recovery script msad-dit-recovery.bat (not available here); used in production mode only, outside it the AD emulator answers.
