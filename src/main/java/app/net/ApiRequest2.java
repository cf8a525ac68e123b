package app.net;

import app.net.result.ResultCallback;

import org.json.JSONObject;

/** A {@link StocktakeRequest} whose parameters go out as one JSON body. */
public class ApiRequest2 extends StocktakeRequest {

	public ApiRequest2(String query, ResultCallback callback, Object caller, JSONObject body) {
		super(query, callback, caller, body);
	}
}
