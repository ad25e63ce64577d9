// Stand-in for the swagger-generated Nutanix Prism client model: a disk specification of a VM to create. The program only passes
// instances along, so the stand-in carries no fields.
package io.swagger.client.model;

public class CreateDtoUhuraVMDiskDTO {
}
