/*
 * Requests one level of an aggregation's data node, using the aggregation's id as the root and the
 * start and reference dates set on the task.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.interfaces.Aggregation;
import de.bralevel.dashface.models.CoreModel;

import org.json.JSONException;

/**
 * Loads the data node of an aggregation for the given start and reference dates.
 */
public class UpdateAggregationNetworkTask extends WebServiceNetworkTask
{

	private final Aggregation aggregation;

	/**
	 * Both dates stay 0 unless their setters run before start, which sends them as decimal
	 * strings, e.g. 20 becomes "20".
	 */
	private int startDate;

	private int refDate;


	public int getStartDate()
	{
		return startDate;
	}

	public void setStartDate(int startDate)
	{
		this.startDate = startDate;
	}

	public int getRefDate()
	{
		return refDate;
	}

	public void setRefDate(int refDate)
	{
		this.refDate = refDate;
	}

	public UpdateAggregationNetworkTask(CoreModel coreModel, final Aggregation aggregation)
	{
		super(coreModel);
		this.aggregation = aggregation;
	}

	public void start()
	{
		try
		{
			mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
			// The depth is fixed at one level below the root.
			mRequestParams.put("maxDepth", "1");
			mRequestParams.put("rootId", aggregation.aggregationId());
			mRequestParams.put("startDate", String.valueOf(startDate));
			mRequestParams.put("refDate", String.valueOf(refDate));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		load("iphone/datanode");
	}
}
