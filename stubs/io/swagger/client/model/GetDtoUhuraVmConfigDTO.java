// Stand-in for the swagger-generated Nutanix Prism client model: the configuration of a created VM. The program only passes
// instances along, so the stand-in carries no fields.
package io.swagger.client.model;

public class GetDtoUhuraVmConfigDTO {
}
