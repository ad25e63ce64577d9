/*
 * Holds one transporter host's fitness score together with the IP that was checked for it, and
 * orders results by that score.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class TransporterFitnessResult implements Comparable
{
	private String ipChecked;
	private TransporterHost transporterHost;
	private Float fitnessValue;

	public TransporterFitnessResult(TransporterHost transporterHost, Float fitnessValue, String ipChecked)
	{
        this.transporterHost = transporterHost;
        this.fitnessValue = fitnessValue;
		this.ipChecked = ipChecked;
	}

	public String getIpChecked()
	{
		return ipChecked;
	}

	public TransporterHost getTransporterHost()
	{
        return transporterHost;
    }

	public Float getFitnessValue()
	{
        return fitnessValue;
    }

	@Override
	public int compareTo(Object o)
	{
		// The raw Comparable supplies an Object, so the argument is cast to
		// TransporterFitnessResult; Float.compareTo on the boxed scores puts lower values first,
		// e.g. 0.2 before 0.7.
		return fitnessValue.compareTo(((TransporterFitnessResult)o).getFitnessValue());
	}

	@Override
	public String toString()
	{
		return "TransporterFitnessResult{" +
				"ipChecked='" + ipChecked + '\'' +
				", transporterHost=" + transporterHost +
				", fitnessValue=" + fitnessValue +
				'}';
	}
}
