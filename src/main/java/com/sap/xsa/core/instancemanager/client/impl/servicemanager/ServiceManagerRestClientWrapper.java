/*
 * Wraps the Service Manager REST API, with calls that create, update, read and delete service
 * instances and bindings, look up offerings and plans, poll asynchronous operations and check that
 * the service is reachable. Each public call builds a lambda that opens a fresh REST client, adds
 * a bearer token from getToken and checks the expected status code. The lambda then runs through
 * doRequest, which times the call and turns HTTP, network and other failures into
 * ImClientException or ImRateLimitException. getToken caches one access token in a shared field
 * and refreshes it either through an X.509 client-credentials flow or through a client-secret
 * request to the token endpoint.
 */
package com.sap.xsa.core.instancemanager.client.impl.servicemanager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.sap.cloud.security.client.HttpClientFactory;
import com.sap.cloud.security.config.OAuth2ServiceConfiguration;
import com.sap.cloud.security.config.OAuth2ServiceConfigurationBuilder;
import com.sap.cloud.security.config.Service;
import com.sap.cloud.security.xsuaa.client.DefaultOAuth2TokenService;
import com.sap.cloud.security.xsuaa.client.OAuth2TokenResponse;
import com.sap.cloud.security.xsuaa.client.XsuaaDefaultEndpoints;
import com.sap.cloud.security.xsuaa.tokenflows.ClientCredentialsTokenFlow;
import com.sap.cloud.security.xsuaa.tokenflows.XsuaaTokenFlows;
import com.sap.xsa.core.instancemanager.client.ErrorInfo;
import com.sap.xsa.core.instancemanager.client.ImClientException;
import com.sap.xsa.core.instancemanager.client.ImClientOperationException;
import com.sap.xsa.core.instancemanager.client.ImRateLimitException;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMError;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMItems;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMOperation;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceBindingImpl;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceInstanceImpl;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServiceOffering;
import com.sap.xsa.core.instancemanager.client.impl.servicemanager.dtos.SMServicePlan;
import com.sap.xsa.core.instancemanager.util.Pair;
import com.sap.xsa.core.instancemanager.util.RestResponse;
import com.sap.xsa.core.instancemanager.util.RestResponseException;
import com.sap.xsa.core.instancemanager.util.RetryUtil;
import com.sap.xsa.core.instancemanager.util.SMStringUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManagerRestClientWrapper {
	/**
	 * Set only by the certificate constructor; getCertificateToken runs it to fetch a token.
	 */
	private ClientCredentialsTokenFlow clientCredentialsTokenFlow;
	/**
	 * getToken takes the certificate path only when clientId, certificate and key are all
	 * non-empty; otherwise it uses clientId and clientSecret with basic authorization.
	 */
	private String key;
	private String certificate;
	private String clientId;
	private String clientSecret;
	/**
	 * Cached token as (expiry instant, access token); getToken replaces the whole pair on each
	 * refresh.
	 */
	private Pair<Instant, String> token;
	private static final String ASYNC = "async";
	/**
	 * HTTP 429 Too Many Requests; doRequest maps it to ImRateLimitException instead of the general
	 * ImClientException.
	 */
	private static final int RATE_LIMIT_RESPONSE_CODE = 429;
	/**
	 * One factory per base URL; each request asks its factory for a new client rather than reusing
	 * one.
	 */
	private final ServiceManagerClientImpl.RestClientFactory restClientFactoryServiceManager;
	private final ServiceManagerClientImpl.RestClientFactory restClientFactoryTokenEndpoint;
	/**
	 * Every Service Manager call reports failures against this target; only the secret-based token
	 * request uses Target.XSUAA.
	 */
	private final Target target = Target.SERVICE_MANAGER;

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceManagerRestClientWrapper.class.getName());
	/**
	 * Separate logger so request timings can be switched on without the general info output.
	 */
	private static final Logger PERFORMANCE_LOGGER = LoggerFactory
			.getLogger(ServiceManagerRestClientWrapper.class.getName() + ".Performance");

	/**
	 * Client-secret setup: the token endpoint factory points at tokenUrl, and no token flow is
	 * built, so getToken later calls /oauth/token with basic authorization.
	 */
	public ServiceManagerRestClientWrapper(String serviceManagerBaseUrl, String tokenUrl, String clientId,
			String clientSecret, boolean noSSLHostnameVerification) {
		restClientFactoryServiceManager = new ServiceManagerClientImpl.RestClientFactory(serviceManagerBaseUrl,
				noSSLHostnameVerification);
		restClientFactoryTokenEndpoint = new ServiceManagerClientImpl.RestClientFactory(tokenUrl,
				noSSLHostnameVerification);
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/**
	 * Certificate setup: certUrl is both the token endpoint factory base and the cert URL of the
	 * OAuth2 configuration.
	 */
	public ServiceManagerRestClientWrapper(String serviceManagerBaseUrl, String certUrl, String clientId, String key,
			String certificate, boolean noSSLHostnameVerification) {
		restClientFactoryServiceManager = new ServiceManagerClientImpl.RestClientFactory(serviceManagerBaseUrl,
				noSSLHostnameVerification);
		restClientFactoryTokenEndpoint = new ServiceManagerClientImpl.RestClientFactory(certUrl,
				noSSLHostnameVerification);
		this.clientId = clientId;
		this.certificate = certificate;
		this.key = key;

		// Set up Client Credentials Flow
		OAuth2ServiceConfigurationBuilder builder = OAuth2ServiceConfigurationBuilder.forService(Service.XSUAA);
		// The client identity from this config carries the certificate and key, and both the HTTP
		// client and the token flow below use it.
		OAuth2ServiceConfiguration config = builder.withClientId(clientId)
				.withCertificate(certificate)
				.withPrivateKey(key)
				.withUrl(serviceManagerBaseUrl)
				.withCertUrl(certUrl)
				.build();
		XsuaaTokenFlows tokenFlows = new XsuaaTokenFlows(
				new DefaultOAuth2TokenService(HttpClientFactory.create(config.getClientIdentity())),
				new XsuaaDefaultEndpoints(config),
				config.getClientIdentity());
		clientCredentialsTokenFlow = tokenFlows.clientCredentialsTokenFlow();
	}

	/**
	 * Sends async=true and accepts only 202, so the returned response carries the location header
	 * that pollSMOperation follows.
	 */
	public RestResponse createServiceInstance(ManagedInstanceCreationHandler.CreateManagedInstanceBody instanceCreateRequest,
			String logMessage) throws ImClientException {
		return doRequest(logMessage,
				() -> restClientFactoryServiceManager.createRestClient().doPOST(SERVICE_INSTANCES_RESOURCE_PATH)
						.withJsonEntity(instanceCreateRequest).withQueryParameter(ASYNC, "true")
						.withBearerToken(getToken()).getResponse().expectedResponseCodes(202),
				target);
	}

	/**
	 * Reuses the creation body type with only parameters set, then sends it as a PATCH to the
	 * instance path.
	 */
	public RestResponse updateServiceInstance(String id, Map<String, Object> serviceInstanceParameters,
			String logMessage) throws ImClientException {
		ManagedInstanceCreationHandler.CreateManagedInstanceBody requestBody = new ManagedInstanceCreationHandler.CreateManagedInstanceBody();
		requestBody.parameters = serviceInstanceParameters;
		return doRequest(logMessage,
				() -> restClientFactoryServiceManager.createRestClient()
						.doPATCH(SERVICE_INSTANCES_RESOURCE_PATH + "/" + id)
						.withJsonEntity(requestBody).withQueryParameter(ASYNC, "true").withBearerToken(getToken())
						.getResponse().expectedResponseCodes(202),
				target);
	}

	public RestResponse createServiceBinding(ServiceManagerClientImpl.CreateManagedBindingBody bindingCreationRequest,
			String logMessage) throws ImClientException {
		return doRequest(logMessage,
				() -> restClientFactoryServiceManager.createRestClient().doPOST(SERVICE_BINDINGS_RESOURCE_PATH)
						.withJsonEntity(bindingCreationRequest).withQueryParameter(ASYNC, "true")
						.withBearerToken(getToken()).getResponse().expectedResponseCodes(202),
				target);
	}

	/**
	 * The TypeToken keeps the generic element type so the JSON list deserializes into
	 * SMServiceInstanceImpl items; when treatNotFoundAsNull is true, a 404 or 410 gives null
	 * instead of an exception.
	 */
	public SMItems<SMServiceInstanceImpl> getServiceInstances(String labelQuery, String fieldQuery,
			boolean treatNotFoundAsNull, String logMessage)
			throws ImClientException {
		Type getServiceInstancesResponse = new TypeToken<SMItems<SMServiceInstanceImpl>>() {
		}.getType();
		return doRequest(logMessage, target, treatNotFoundAsNull,
				() -> restClientFactoryServiceManager.createRestClient()
						.doGET(SERVICE_INSTANCES_RESOURCE_PATH)
						.withQueryParameter(FIELD_QUERY_PARAMETER, fieldQuery)
						.withQueryParameter(LABEL_QUERY_PARAMETER, labelQuery)
						.withQueryParameter(ATTACH_LAST_OPERATION_PARAMETER, "true")
						.withBearerToken(getToken())
						.getResponse()
						.expectedResponseCode(200)
						.getResultAs(getServiceInstancesResponse));
	}

	/**
	 * Uses the non-null overload, so a 404 for an unknown id raises ImClientException.
	 */
	public SMServiceInstanceImpl getServiceInstance(String instanceId, String logMessage)
			throws ImClientException {
		return doRequest(logMessage,
				() -> restClientFactoryServiceManager.createRestClient()
						.doGET(SERVICE_INSTANCES_RESOURCE_PATH + "/" + instanceId).withBearerToken(getToken())
						.getResponse().expectedResponseCode(200)
						.getResultAs(SMServiceInstanceImpl.class),
				target);
	}

	public SMServiceBindingImpl getServiceBinding(String bindingId, String logMessage, boolean treatNotFoundAsNull)
			throws ImClientException {
		return doRequest(logMessage, target, treatNotFoundAsNull,
				() -> restClientFactoryServiceManager.createRestClient()
						.doGET(SERVICE_BINDINGS_RESOURCE_PATH + "/" + bindingId).withBearerToken(getToken())
						.getResponse().expectedResponseCode(200)
						.getResultAs(SMServiceBindingImpl.class));
	}

	public SMItems<SMServiceBindingImpl> getServiceBindings(String labelQuery, String fieldQuery,
			boolean treatNotFoundAsNull, String logMessage)
			throws ImClientException {
		Type getServiceBindingsResponse = new TypeToken<SMItems<SMServiceBindingImpl>>() {
		}.getType();
		return doRequest(logMessage, target, treatNotFoundAsNull,
				() -> restClientFactoryServiceManager.createRestClient()
						.doGET(SERVICE_BINDINGS_RESOURCE_PATH)
						.withQueryParameter(LABEL_QUERY_PARAMETER, labelQuery)
						.withQueryParameter(FIELD_QUERY_PARAMETER, fieldQuery)
						.withQueryParameter(ATTACH_LAST_OPERATION_PARAMETER, "true")
						.withBearerToken(getToken())
						.getResponse()
						.expectedResponseCode(200)
						.getResultAs(getServiceBindingsResponse));
	}

	/**
	 * Both values go into the fieldQuery inside single quotes, for example plan "std" and offering
	 * "o1" give catalog_name eq 'std' and service_offering_id eq 'o1'.
	 */
	public SMItems<SMServicePlan> getServicePlansByNameAndOfferingId(String serviceOfferingId, String servicePlanName)
			throws ImClientException {
		return doRequest(
				String.format("Sending get service plans request for plan with catalog_name '%s'" + " to Service Manager", servicePlanName),
				() -> restClientFactoryServiceManager.createRestClient()
						.doGET(SERVICE_PLANS_RESOURCE_PATH)
						.withQueryParameter(FIELD_QUERY_PARAMETER,
								String.format("catalog_name eq '%s' and service_offering_id eq '%s'", servicePlanName,
										serviceOfferingId))
						.withBearerToken(getToken())
						.getResponse()
						.expectedResponseCode(200)
						.getResultAs(new TypeToken<SMItems<SMServicePlan>>() {
						}.getType()),
				target);
	}

	public SMItems<SMServiceOffering> getServiceOfferingsByNameAndDataCenter(String serviceOfferingName,
			String dataCenter) throws ImClientException {
		Type getServiceOfferingsResponse = new TypeToken<SMItems<SMServiceOffering>>() {
		}.getType();
		return doRequest(
				String.format("Sending get service offerings request for service with the catalog_name "
						+ "'%s' request to Service Manager", serviceOfferingName),
				() -> restClientFactoryServiceManager.createRestClient()
						.doGET(SERVICE_OFFERINGS_RESOURCE_PATH)
						.withQueryParameter(FIELD_QUERY_PARAMETER, String
								.format("catalog_name eq '%s' and data_center eq '%s'", serviceOfferingName, dataCenter))
						.withBearerToken(getToken())
						.getResponse()
						.expectedResponseCode(200)
						.getResultAs(getServiceOfferingsResponse),
				target);
	}

	/**
	 * treatNotFoundAsNull is true, so deleting a resource that is already gone returns null
	 * instead of failing.
	 */
	public RestResponse deleteServiceInstance(SMServiceInstanceImpl instanceToDelete, String logMessage)
			throws ImClientException {
		return doRequest(logMessage, target, true,
				() -> restClientFactoryServiceManager.createRestClient()
						.doDELETE(SERVICE_INSTANCES_RESOURCE_PATH + "/" + instanceToDelete.getId())
						.withBearerToken(getToken()).withQueryParameter(ASYNC, "true").getResponse()
						.expectedResponseCode(202));

	}

	/**
	 * Delegates by id so both overloads send the same request.
	 */
	public RestResponse deleteServiceBinding(SMServiceBindingImpl bindingToDelete, String logMessage)
			throws ImClientException {
		return deleteServiceBinding(bindingToDelete.getId(), logMessage);
	}

	public RestResponse deleteServiceBinding(String id, String logMessage)
			throws ImClientException {
		return doRequest(logMessage, target, true,
				() -> restClientFactoryServiceManager.createRestClient()
						.doDELETE(SERVICE_BINDINGS_RESOURCE_PATH + "/" + id).withBearerToken(getToken())
						.withQueryParameter(ASYNC, "true").getResponse()
						.expectedResponseCode(202));
	}

	/**
	 * max_items=0 asks for no items, so only the status code and the token fetch are exercised;
	 * any exception, including a token failure, yields false.
	 */
	public boolean isServiceManagerAlive() {
		try {
			doRequest(
					"Retrieving number of service instances to check if the Service Manager is reachable", target, true,
					() -> restClientFactoryServiceManager.createRestClient()
							.doGET(SERVICE_INSTANCES_RESOURCE_PATH)
							.withQueryParameter("max_items", "0").withBearerToken(getToken())
							.getResponse().expectedResponseCode(200));
			return true;
		} catch (Exception e) {
			LOGGER.error("Failed to retrieve number of service instances to check if the Service Manager is reachable");
			return false;
		}
	}

	/**
	 * operationUrl is passed as the request path to the Service Manager factory, so it is expected
	 * relative to the base URL, as taken from a location header.
	 */
	public SMOperation getOperation(String operationUrl) throws ImClientException {
		return doRequest(String.format("Getting operation %s", operationUrl), target, false,
				() -> restClientFactoryServiceManager.createRestClient()
						.doGET(operationUrl).withBearerToken(getToken())
						.getResponse().expectedResponseCode(200)
						.getResultAs(SMOperation.class));
	}

	/**
	 * Takes a 202 response from an async call, follows its location header until the operation
	 * reports succeeded or failed, and returns the resource id taken from that URL.
	 */
	public String pollSMOperation(RestResponse restResponse) throws ImClientException {

		Header locationHeader = restResponse.getHttpResponse().getFirstHeader(LOCATION_HEADER_NAME);
		if (locationHeader == null) {
			throw new ImClientException("location header not found");
		}
		String operationUrl = locationHeader.getValue();

		boolean inProgress = true;
		SMOperation operation = null;

		// The same RetryUtil supplies every wait, both the one before the first poll and those
		// between polls; a negative wait ends polling.
		RetryUtil retryUtil = new RetryUtil(-1, 1000, 500);

		try {
			// Waits once before the first poll so the operation has time to start.
			Thread.sleep(retryUtil.getNextWaitTime());
		} catch (InterruptedException e) {
			throw new ImClientException(
					String.format("error occurred during polling. error: %s", e.getMessage()));
		}

		while (inProgress) {
			LOGGER.debug("polling operation " + operationUrl);
			// Poll request to SM
			operation = getOperation(operationUrl);

			// Only succeeded and failed are final; any other state leads to another wait and poll.
			if (operation.getState().equals(SUCCEEDED_STATE) || operation.getState().equals(FAILED_STATE)) {
				// Stop polling if operation state is final state
				inProgress = false;
			} else {
				// Wait before next poll
				try {
					int waitTime = retryUtil.getNextWaitTime();
					if (waitTime >= 0) {
						LOGGER.debug("operation {} is not in final state yet, next polling in {} milliseconds",
								operationUrl, waitTime);
						Thread.sleep(waitTime);
					} else {
						// No wait left: polling stops and the code below checks whatever state was
						// last read.
						break;
					}
				} catch (InterruptedException e) {
					throw new ImClientException(
							String.format("error occurred during polling. error: %s", e.getMessage()));
				}
			}
		}

		// A failed operation becomes ImClientOperationException carrying the first error
		// description from the operation, or an empty string when it lists none.
		if (operation.getState().equals(FAILED_STATE)) {
			String error = getFirstErrorDescription(operation.getErrors());
			LOGGER.debug("operation {} failed with error: {}", operationUrl, error);
			throw new ImClientOperationException(
					String.format("operation failed. error description: '%s'", error), error);
		}

		// For a path such as /v1/service_instances/abc/operations/x, split gives "", "v1",
		// "service_instances", "abc", so index 3 is abc.
		String[] operationName = operationUrl.split("/");
		String resourceID = operationName[3];

		LOGGER.debug("operation with resource id {} completed successfully", resourceID);
		return resourceID;
	}

	/**
	 * Central wrapper: logs the message, runs the callable and times it. Failures are mapped by
	 * kind into ImClientException or ImRateLimitException, with the message, target and parsed
	 * error details.
	 */
	public <R> R doRequest(String logMessage, Target target, boolean treatNotFoundAsNull, Callable<R> callable)
			throws ImClientException {
		LOGGER.info(logMessage);
		long startTS = System.currentTimeMillis();
		String errorMsg = "";
		try {
			// The callable usually calls getToken inside itself, so a token failure surfaces here
			// and is wrapped by the generic Exception branch below.
			return callable.call();
		} catch (RestResponseException e) {
			int responseCode = e.getResponseCode();
			// With treatNotFoundAsNull, both 404 Not Found and 410 Gone count as absent and give
			// null.
			if ((responseCode == 404 || responseCode == 410) && treatNotFoundAsNull) {
				return null;
			}
			String description = "<unknown>";
			String bodyError = "<unknown>";
			String reason;
			try {
				// Reads the error body as JSON; if it is not a JSON object, the catch below falls
				// back to the raw body text.
				JsonElement errorJson = e.getResponse().getJsonResponse();
				JsonElement descriptionJson = errorJson.getAsJsonObject().get("description");
				if (descriptionJson != null) {
					// JsonElement.toString keeps the JSON quotes, so a description of abc is
					// stored as "abc" with the quotes.
					description = descriptionJson.toString();
					reason = description;
				} else {
					reason = errorJson.toString();
				}
				JsonElement bodyErrorJson = errorJson.getAsJsonObject().get("error");
				if (bodyErrorJson != null) {
					bodyError = bodyErrorJson.toString();
				}
			} catch (Exception ue) {
				// In case the response is not a JSON
				try {
					// Raw body text as the reason; if the body cannot be read either, the
					// exception below is thrown at once and errorMsg stays empty, so the finally
					// block logs nothing extra.
					reason = EntityUtils.toString(e.getResponse().getHttpResponse().getEntity());
				} catch (Exception fe) {
					throw new ImClientException(
							logMessage + " failed due to unexpected return code " + responseCode + " from the " + target
									+ ".",
							new ErrorInfo(responseCode, bodyError, description));
				}
			}
			// Rate limiting is reported separately so callers can tell it apart and back off.
			if (e.getResponseCode() == RATE_LIMIT_RESPONSE_CODE) {
				errorMsg = logMessage + " failed due to rate limit error from the " + target + ": " + reason;
				// try to retrieve the header with the retry delay
				if (e.getResponse() != null && e.getResponse().getHttpResponse() != null) {
					// The retry-after value is passed on as text, unparsed, inside the exception.
					Header retryAfterHeader = e.getResponse().getHttpResponse().getFirstHeader("retry-after");
					if (retryAfterHeader != null) {
						errorMsg += ", please retry after " + retryAfterHeader.getValue();
						LOGGER.error(errorMsg);
						throw new ImRateLimitException(errorMsg, new ErrorInfo(responseCode, bodyError, description),
								retryAfterHeader.getValue());
					}
				}

				// rate limiting but without "retry-after" header
				LOGGER.error(errorMsg);
				// Same exception type, with a null retry value when the server sent no retry-after
				// header.
				throw new ImRateLimitException(errorMsg, new ErrorInfo(responseCode, bodyError, description), null);
			}

			// general error reporting
			errorMsg = logMessage + " failed due to unexpected return code " + responseCode + " from the " + target
					+ ": " + reason + ".";
			LOGGER.error(errorMsg);
			throw new ImClientException(errorMsg, new ErrorInfo(responseCode, bodyError, description));
		} catch (UnknownHostException e) {
			// UnknownHostException must be caught before IOException, its superclass, or this
			// branch could never run.
			errorMsg = logMessage + " failed as the IP address of the " + target + " host could not be determined: "
					+ e.getMessage() + ".";
			throw new ImClientException(errorMsg, e);
		} catch (IOException e) {
			errorMsg = logMessage + " failed due to a communication problem with the " + target + ": " + e.getMessage()
					+ ".";
			throw new ImClientException(errorMsg, e);
		} catch (Exception e) {
			errorMsg = logMessage + " failed due to unexpected error while trying to reach the " + target + ": "
					+ e.getMessage() + ".";
			throw new ImClientException(errorMsg, e);
		} finally {
			// Failures mapped above set errorMsg, so it is logged at debug level too; successful
			// calls leave it empty.
			if (!errorMsg.isEmpty()) {
				LOGGER.debug(errorMsg);
			}
			// Elapsed time covers the whole callable, including any token fetch it triggered.
			if (PERFORMANCE_LOGGER.isInfoEnabled()) {
				long endTS = System.currentTimeMillis();
				PERFORMANCE_LOGGER.info("{} in {} ms.", logMessage, endTS - startTS);
			}
		}
	}

	/**
	 * Accepts null, an array or a single object: null or an empty array give an empty string; an
	 * array gives the description of its first element; an object is read directly.
	 */
	private String getFirstErrorDescription(JsonElement errors) {
		if (errors == null || (errors.isJsonArray() && errors.getAsJsonArray().isEmpty())) {
			return "";
		}
		JsonElement firstError;
		if (errors.isJsonArray()) {
			firstError = errors.getAsJsonArray().get(0);
		} else {
			firstError = errors;
		}
		// Gson maps the element onto SMError to read its description field.
		return new Gson().fromJson(firstError, SMError.class).getDescription();
	}

	/**
	 * Shorthand that never treats not-found as null; note its argument order differs from the
	 * public overload.
	 */
	private <R> R doRequest(String logMessage, Callable<R> callable, Target target) throws ImClientException {
		return doRequest(logMessage, target, false, callable);
	}

	/**
	 * Runs the X.509 client-credentials flow and copies its result into the same response shape
	 * the secret path returns; any failure becomes ImClientException.
	 */
	private GetTokenResponse getCertificateToken() throws ImClientException {
		try {
			LOGGER.debug("getting new certificate token");
			OAuth2TokenResponse oAuth2TokenResponse = clientCredentialsTokenFlow.execute();
			GetTokenResponse tokenResponse = new GetTokenResponse();
			tokenResponse.access_token = oAuth2TokenResponse.getAccessToken();
			tokenResponse.token_type = oAuth2TokenResponse.getTokenType();
			// The flow supplies an absolute expiry, so getToken uses expires_at and never needs
			// expires_in on this path.
			tokenResponse.expires_at = oAuth2TokenResponse.getExpiredAt();
			return tokenResponse;
		} catch (Exception e) {
			LOGGER.error("failed to get token using x.509", e);
			throw new ImClientException("failed to get token using x.509: " + e.getMessage());
		}
	}

	/**
	 * Returns the cached token while it has more than five minutes left; otherwise fetches a new
	 * one and caches it. A token expiring four minutes from now is therefore refreshed.
	 */
	private String getToken() throws ImClientException {
		if (token != null && token.getFirst().isAfter(Instant.now().plus(5, ChronoUnit.MINUTES))) {
			LOGGER.debug("Token is still valid for at least one minute, until {}", token.getFirst());
			return token.getSecond();
		} else if (token != null) {
			LOGGER.debug("Token is expired, getting new one");
		} else {
			LOGGER.debug("Token not exist");
		}

		GetTokenResponse tokenResponse;
		// The fields are checked on each refresh, so the test setters below switch the path used
		// at the next refresh.
		if (!SMStringUtil.isEmpty(clientId) && !SMStringUtil.isEmpty(certificate) && !SMStringUtil.isEmpty(key)) {
			tokenResponse = getCertificateToken();
		} else {
			// Goes through doRequest with Target.XSUAA, so token endpoint errors are reported
			// against that service.
			tokenResponse = doRequest(String.format("Getting token for client id: '%s'", clientId),
					() -> restClientFactoryTokenEndpoint.createRestClient()
							.doGET("/oauth/token")
							.withQueryParameter("grant_type", "client_credentials")
							.withBasicAuthorization(clientId, clientSecret)
							.getResponse()
							.expectedResponseCode(200)
							.getResultAs(GetTokenResponse.class),
					Target.XSUAA);
		}

		// Prefers an absolute expiry; otherwise expires_in seconds are added to now, so 3600 gives
		// an expiry one hour ahead.
		if (tokenResponse.expires_at != null) {
			token = new Pair<>(tokenResponse.expires_at, tokenResponse.access_token);
		} else {
			token = new Pair<>(Instant.now().plusSeconds(tokenResponse.expires_in), tokenResponse.access_token);
		}
		return tokenResponse.access_token;
	}

	/**
	 * Names the remote side in error messages; toString joins the service name and its support
	 * component.
	 */
	enum Target {
		SERVICE_MANAGER("SAP Service Manager", "BC-NEO-SVCMGR"), XSUAA(
				"SAP Authorization and Trust Management Service", "BC-CP-CF-SEC-IAM");

		private String serviceName;
		private String supportComponent;

		Target(String serviceName, String supportComponent) {
			this.serviceName = serviceName;
			this.supportComponent = supportComponent;
		}

		@Override
		public String toString() {
			return this.serviceName + " (support component: " + this.supportComponent + ")";
		}
	}

	/**
	 * Field names match the JSON keys of the token response, so Gson fills them without any naming
	 * rules.
	 */
	static class GetTokenResponse {
		String access_token;
		String token_type;
		Integer expires_in;
		Instant expires_at;
	}

	/**
	 * Resource paths relative to the Service Manager base URL; instance and binding ids are
	 * appended after a slash.
	 */
	public static final String SERVICE_OFFERINGS_RESOURCE_PATH = "/v1/service_offerings";
	public static final String SERVICE_PLANS_RESOURCE_PATH = "/v1/service_plans";
	public static final String SERVICE_INSTANCES_RESOURCE_PATH = "/v1/service_instances";
	public static final String SERVICE_BINDINGS_RESOURCE_PATH = "/v1/service_bindings";

	/**
	 * Query parameter names; attach_last_operations asks for each item's last operation in list
	 * results.
	 */
	public static final String FIELD_QUERY_PARAMETER = "fieldQuery";
	public static final String LABEL_QUERY_PARAMETER = "labelQuery";
	public static final String ATTACH_LAST_OPERATION_PARAMETER = "attach_last_operations";

	/**
	 * Header on 202 responses that pollSMOperation reads to find the operation to poll.
	 */
	public static final String LOCATION_HEADER_NAME = "location";

	/**
	 * Final operation states that pollSMOperation compares with exact, case-sensitive equals.
	 */
	public static final String SUCCEEDED_STATE = "succeeded";
	public static final String FAILED_STATE = "failed";

	/**
	 * Changes which token path getToken takes at its next refresh; the cached token stays until it
	 * nears expiry or is cleared below.
	 */
	public void setCredentialsAndKeyForTests(String certificate, String key) {
		this.certificate = certificate;
		this.key = key;
	}

	public void removeCredentialsAndKeyForTests() {
		this.certificate = null;
		this.key = null;
	}

	/**
	 * Clears the cache so the next getToken fetches a fresh token.
	 */
	public void setTokenToNullForTests() {
		this.token = null;
	}
}
