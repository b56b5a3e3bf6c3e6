/*
 * Queries the workflow service: existence checks for executions and workflows, the workflow count,
 * and a single execution's details. The constructor roots every relative path under "workf" on the
 * given base URI. Each call sends a GET with the JWT in a fresh header map, parses the body as
 * JSON and completes with one typed value. Transport errors are forwarded to the completion
 * unchanged rather than wrapped.
 */
package com.dorvano.network.http;

import android.net.Uri;

import com.dorvano.data.ChatRoomMessage;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.network.utilities.URIs;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Blocks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class HTTPWorkflowsController extends HTTPController
{
	public HTTPWorkflowsController(Uri baseURI)
	{
		// Appending "workf" here is what makes the "v1/..." paths below resolve inside the
		// workflow service.
		super(URIs.buildURI(baseURI, "workf"));
	}

	/**
	 * Completes with the server's "exists" flag for the execution; a body without that boolean is
	 * reported as an error, not as false.
	 */
	public void checkWorkflowExecutionExistence(String authToken, String executionId, Blocks.Completion<Boolean> completion)
	{
		get(String.format(Locale.US, "v1/executions/%s/exists", executionId), newHeadersWithJWTToken(authToken), null, new Blocks.Completion<ResponseBody>(body -> {
			final JSONObject jsonObject = JSON.jsonObjectFromString(getStringFromResponseBody(body));
			if (jsonObject == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
				return;
			}
			final Boolean exists = JSON.optBoolean(jsonObject, "exists");
			if (exists == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing field 'exists'."));
				return;
			}
			completion.executeWithResult(exists);
		}, completion::executeWithError));
	}

	/**
	 * Same contract as checkWorkflowExecutionExistence, applied to a workflow ID.
	 */
	public void checkWorkflowExistence(String authToken, String workflowId, Blocks.Completion<Boolean> completion)
	{
		get(String.format(Locale.US, "v1/workflows/%s/exists", workflowId), newHeadersWithJWTToken(authToken), null, new Blocks.Completion<ResponseBody>(body -> {
			final JSONObject jsonObject = JSON.jsonObjectFromString(getStringFromResponseBody(body));
			if (jsonObject == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
				return;
			}
			final Boolean exists = JSON.optBoolean(jsonObject, "exists");
			if (exists == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing field 'exists'."));
				return;
			}
			completion.executeWithResult(exists);
		}, completion::executeWithError));
	}

	/**
	 * Completes with the integer in "tot"; a missing or non-integer field fails rather than
	 * defaulting to zero.
	 */
	public void fetchCount(String authToken, Blocks.Completion<Integer> completion)
	{
		get("v1/workflows/count", newHeadersWithJWTToken(authToken), null, new Blocks.Completion<ResponseBody>(body -> {
			final JSONObject jsonObject = JSON.jsonObjectFromString(getStringFromResponseBody(body));
			if (jsonObject == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
				return;
			}
			final Integer count = JSON.optInteger(jsonObject, "tot");
			if (count == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing field 'tot'."));
				return;
			}
			completion.executeWithResult(count);
		}, completion::executeWithError));
	}

	/**
	 * Builds a WorkflowExecution from the execution's "_id", its nested workflow's "_id" and
	 * "name", and "isSubmitted".
	 */
	public void fetchExecution(String authToken, String executionId, Blocks.Completion<ChatRoomMessage.WorkflowExecution> completion)
	{
		get(String.format(Locale.US, "v1/executions/%s", executionId), newHeadersWithJWTToken(authToken), null, new Blocks.Completion<ResponseBody>(body -> {
			final JSONObject jsonObject = JSON.jsonObjectFromString(getStringFromResponseBody(body));
			if (jsonObject == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
				return;
			}
			// Unlike the other fields, this flag is read without a presence check, so it never
			// causes the "Missing fields." failure below.
			final boolean isSubmitted = JSON.getBoolean(jsonObject, "isSubmitted");
			final String id = JSON.optString(jsonObject, "_id");
			final JSONObject workflowJSONObject = JSON.optJSONObject(jsonObject, "workflow");
			final String workflowId = JSON.optString(workflowJSONObject, "_id");
			final String workflowName = JSON.optString(workflowJSONObject, "name");
			ChatRoomMessage.Workflow workflow = null;
			if (workflowId != null && workflowName != null)
				workflow = new ChatRoomMessage.Workflow(workflowId, workflowName);
			ChatRoomMessage.WorkflowExecution workflowExecution = null;
			// The execution is built only when its own ID and the complete nested workflow are
			// present; any one of the three strings missing fails the request.
			if (id != null && workflow != null)
				workflowExecution = new ChatRoomMessage.WorkflowExecution(id, workflow, isSubmitted);
			if (workflowExecution == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing fields."));
				return;
			}
			completion.executeWithResult(workflowExecution);
		}, completion::executeWithError));
	}

	/**
	 * A new map per request keeps headers from being shared between calls.
	 */
	private Map<String, String> newHeadersWithJWTToken(String jwtToken)
	{
		final Map<String, String> headers = new HashMap<>();
		putJWTTokenInHeaders(headers, jwtToken);
		return headers;
	}

	private void putJWTTokenInHeaders(Map<String, String> headers, String jwtToken)
	{
		// The service expects the token under this header name.
		headers.put("x-access-token", jwtToken);
	}
}
