/*
 * Turns the server's local transporter into an AWS transporter bound to the EC2 instance the
 * server runs on. It reads the local instance id and the first transporter flagged local. It
 * returns early if that transporter is already bound to the same instance. Otherwise it copies the
 * transporter's settings into an add request, runs that request through
 * ManageAwsTransporterOperation inside a GenericResolver write, and logs an info alert.
 */
package com.company.product.hypervisors.aws.transporter.core.operations;

import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterServiceException;
import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.ImportOnboardAwsTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Imports the onboard transporter of a server launched as an EC2 instance: the transporter
 * installed with the server (the local one) becomes an AWS transporter bound to the server's own
 * instance, always running. The instance must have been discovered through an AWS account first.
 */
@Component
public class ImportAwsOnboardTransporterOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    private ManageAwsTransporterOperation manageAwsTransporterOperation;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    public void run(ImportOnboardAwsTransporterRequest request) throws AwsTransporterServiceException {
        try {
            // A null id stops the import with a localized IllegalStateException, which the catch
            // at the end wraps.
            Long ec2InstanceId = ec2InstanceService.getLocalEc2InstanceId();
            if (ec2InstanceId == null) {
                throw new IllegalStateException(Lang.get("aws.services.transporter.onboard.no.instance"));
            }
            List<TransporterHost> locals = gr.getMultipleByAttribute(TransporterHost.class, null, "local", Boolean.TRUE);
            if (locals.isEmpty()) {
                throw new IllegalStateException(Lang.get("aws.services.transporter.onboard.no.local"));
            }
            // Only the first local transporter is used; any others flagged local are left as they
            // are.
            TransporterHost local = locals.getFirst();
            AwsDeploymentInfo info = local.getAwsDeploymentInfo();
            // Running the import twice does nothing the second time: with info bound to instance
            // 42 and a local id of 42, it returns without saving or alerting. Info with no
            // instance, or with another instance, goes on to be added again.
            if (info != null && info.getEc2Instance() != null && ec2InstanceId.equals(info.getEc2Instance().getId())) {
                return;
            }
            // local is reassigned to what save returns, so the request below is built from the
            // saved entity.
            if (info == null) {
                // a local transporter installed with the server has no AWS deployment info yet
                local = gr.save(local.setAwsDeploymentInfo(new AwsDeploymentInfo()));
            }
            AddAwsTransporterRequest addRequest = new AddAwsTransporterRequest()
                    .setEc2InstanceId(ec2InstanceId)
                    .setOperationMode(AwsDeploymentInfo.OPERATION_MODE.ALWAYS_RUNNING);
            // Every setting but the EC2 instance and the operation mode is carried over unchanged
            // from the local transporter.
            addRequest.setId(local.getId());
            addRequest.setName(local.getName());
            addRequest.setDescription(local.getDescription());
            addRequest.setPort(local.getPort());
            addRequest.setDataPortRangeStart(local.getDataPortRangeStart());
            addRequest.setDataPortRangeEnd(local.getDataPortRangeEnd());
            addRequest.setLoadFactor(local.getLoadFactor());
            addRequest.setAdditionalLoadFactor(local.getAdditionalLoadFactor());
            addRequest.setLoggingLevel(local.getLoggingLevel());
            // Keeping the local flag lets the lookup above find this transporter again on the next
            // run.
            addRequest.setLocal(Boolean.TRUE);
            // in one transaction, as the console's add runs it (the instance's security groups load lazily)
            gr.write((ExecuteClosure) () -> manageAwsTransporterOperation.add(addRequest));
            alerter.l7info(Options.prefixedBy(local), "aws.services.transporter.onboard.imported", local.getName());
        } catch (AwsTransporterServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new AwsTransporterServiceException(t);
        }
    }
}
