/*
 * Parses an agent's "::"-separated OS report into kernel, distribution, major and minor version,
 * architecture, pseudoname and release, then decides whether that OS is supported. The constructor
 * reads the fields in a fixed order and stops at however many are present, so missing trailing
 * fields keep their defaults: null name and architecture, and 0 for both versions. Each NAME
 * constant supplies the string parseName matches against and its own version rule. isValidOs
 * combines a Linux kernel check with that rule.
 */
package com.company.product.services.agent;

import java.util.stream.Stream;

public class AgentOS {

    /**
     * parseName compares these case-insensitively with the second field, so "Ubuntu" or "UBUNTU"
     * both match; the Oracle value must match including its spaces.
     */
    private static final String OS_NAME_UBUNTU = "ubuntu";
    private static final String OS_NAME_REDHAT = "redhat";
    private static final String OS_NAME_SUSE = "suse";
    private static final String OS_NAME_CENTOS = "centos";
    private static final String OS_NAME_DEBIAN = "debian";
    private static final String OS_NAME_ROCKY = "rocky";
    private static final String OS_NAME_ALMA = "almalinux";
    private static final String OS_NAME_CLOUD = "cloudlinux";
    private static final String OS_NAME_ORACLE = "Oracle Linux Server";
    /**
     * Compared case-sensitively by parseKernel, so "Linux" yields OTHER.
     */
    private static final String OS_KERNEL_LINUX = "linux";

    public enum KERNEL {
        LINUX, OTHER
    }

    /**
     * NOT_DETECT is set for any unrecognised architecture string; when the field is absent the
     * architecture stays null instead.
     */
    public enum ARCH {
        NOT_DETECT, X32, X64
    }

    /**
     * Each constant pairs the distribution string used for matching with its own supported-version
     * rule; OTHER catches every distribution no constant matches.
     */
    public enum NAME {
        UBUNTU() {
            @Override
            public String getOsName() {
                return OS_NAME_UBUNTU;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                // Accepts majors 16 through 26 inclusive and ignores the minor, so "22.04" gives
                // major 22 and passes while "14.04" fails.
                return versionMajor >= 16 && versionMajor <= 26;
            }
        }, REDHAT() {
            @Override
            public String getOsName() {
                return OS_NAME_REDHAT;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                return versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        }, CENTOS() {
            @Override
            public String getOsName() {
                return OS_NAME_CENTOS;
            }
            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                ARCH architecture = agentOS.getArchitecture();
                // Besides majors 7 to 10, only 32-bit is rejected; NOT_DETECT or a missing
                // architecture (null) still passes.
                return (versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10)
                        && architecture != ARCH.X32;
            }
        }, ORACLE() {
            @Override
            public String getOsName() {
                return OS_NAME_ORACLE;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                return versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        }, ROCKY() {
            @Override
            public String getOsName() {
                return OS_NAME_ROCKY;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                return versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        }, ALMA() {
            @Override
            public String getOsName() {
                return OS_NAME_ALMA;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                // Starts at 8, unlike REDHAT, ROCKY and ORACLE, which also accept 7.
                return versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        }, CLOUD() {
            @Override
            public String getOsName() {
                return OS_NAME_CLOUD;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                return versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        }, SUSE() {
            @Override
            public String getOsName() {
                return OS_NAME_SUSE;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                String pseudoName = agentOS.getPseudoname();
                // && binds tighter than ||, so 12 passes only when pseudoname contains "sp3",
                // "sp4" or "sp5" (case-sensitive), while 15 and 16 pass unconditionally.
                return versionMajor == 12 && pseudoName != null && (pseudoName.contains("sp3") || pseudoName.contains("sp4") || pseudoName.contains("sp5")) || versionMajor == 15 || versionMajor == 16;
            }
        }, DEBIAN() {
            @Override
            public String getOsName() {
                return OS_NAME_DEBIAN;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                ARCH architecture = agentOS.getArchitecture();
                // Each older major has a capped minor: "12.5" passes but "11.12" fails; any 13.x
                // passes unless the architecture is 32-bit.
                return (versionMajor == 10 && (versionMinor >= 0 && versionMinor <= 13))
                        || (versionMajor == 11 && (versionMinor >= 0 && versionMinor <= 11))
                        || (versionMajor == 12 && (versionMinor >= 0 && versionMinor <= 12))
                        || (versionMajor == 13 && architecture != ARCH.X32);
            }
        }, OTHER() {
            @Override
            public String getOsName() {
                // The empty name never matches a real distribution string, and the version rule
                // below rejects everything, so OTHER is never valid.
                return "";
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                return false;
            }
        };

        public abstract String getOsName();

        /**
         * Validate OS version.
         */
        protected abstract boolean isValidOsVersion(AgentOS agentOS);

        /**
         * The kernel check runs first and short-circuits, so a version rule is only evaluated for
         * a LINUX kernel.
         */
        public boolean isValidOs(AgentOS agentOS) {
            return isValidOsKernel(agentOS)
                    && isValidOsVersion(agentOS);
        }

        private boolean isValidOsKernel(AgentOS agentOS) {
            return agentOS.getKernel() == KERNEL.LINUX;
        }
    }

    private KERNEL kernel;
    private NAME name;
    private int versionMajor;
    private int versionMinor;
    private ARCH architecture;
    private String pseudoname;
    private String release;

    /**
     * Create entity from agent response string <b>Kernel {@code ::} Name {@code ::} Version {@code ::} Architecture {@code ::} Pseudoname {@code ::} Release</b>
     *
     * @param value agent response
     */
    public AgentOS(String value) {
        // String.split drops trailing empty strings, so an input made only of separators such as
        // "::" yields an empty array and reaches the OTHER kernel branch.
        String[] osInfo = value.split("::");
        // n advances after each field, keeping the order kernel, name, version, architecture,
        // pseudoname, release.
        int n = 0;
        if (osInfo.length > 0) {
            parseKernel(osInfo[n++]);
        } else {
            kernel = KERNEL.OTHER;
        }
        if (osInfo.length > 1) {
            parseName(osInfo[n++]);
        }
        if (osInfo.length > 2) {
            parseVersion(osInfo[n++]);
        }
        if (osInfo.length > 3) {
            parseArchitecture(osInfo[n++]);
        }
        if (osInfo.length > 4) {
            // Kept raw; the SUSE rule searches it for service-pack markers.
            pseudoname = osInfo[n++];
        }
        if (osInfo.length > 5) {
            // Release is only read by toString.
            release = osInfo[n];
        }
    }

    public KERNEL getKernel() {
        return kernel;
    }

    public NAME getName() {
        return name;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public ARCH getArchitecture() {
        return architecture;
    }

    public String getPseudoname() {
        return pseudoname;
    }

    private void parseKernel(String value) {
        if (OS_KERNEL_LINUX.equals(value)) {
            this.kernel = KERNEL.LINUX;
        } else {
            this.kernel = KERNEL.OTHER;
        }
    }

    private void parseName(String value) {
        this.name = Stream.of(NAME.values())
                .filter(n -> n.getOsName().equalsIgnoreCase(value)).findFirst()
                .orElse(NAME.OTHER);
    }

    private void parseVersion(String value) {
        // "8.10" gives major 8, minor 10; "7.9.2009" gives 7 and 9 with the rest ignored; "12"
        // gives 12 and 0. Non-numeric parts make Integer.parseInt throw NumberFormatException out
        // of the constructor.
        if (value.contains(".")) {
            String[] version = value.split("\\.");
            this.versionMajor = Integer.parseInt(version[0]);
            this.versionMinor = Integer.parseInt(version[1]);
        } else {
            this.versionMajor = Integer.parseInt(value);
            this.versionMinor = 0;
        }
    }

    private void parseArchitecture(String value) {
        // Exact, case-sensitive match: "x86_64" is X64, "i386" or "i686" is X32, anything else
        // such as "aarch64" is NOT_DETECT.
        switch (value) {
            case "x86_64":
                this.architecture = ARCH.X64;
                break;
            case "i386":
            case "i686":
                this.architecture = ARCH.X32;
                break;
            default:
                this.architecture = ARCH.NOT_DETECT;
                break;
        }
    }

    @Override
    public String toString() {
        // Minors 1 to 9 get a leading zero, so 22.4 prints "22.04", 8.10 prints "8.10" and minor 0
        // prints "0".
        return "AgentOS{" +
                kernel + " " +
                name + " " +
                versionMajor + "." + (versionMinor > 0 && versionMinor < 10 ? "0" + versionMinor : versionMinor) + " " +
                architecture + " '" +
                pseudoname + "' " +
                release + "}";
    }
}
