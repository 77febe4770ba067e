/*
 * Runs blocking HTTP calls through OkHttp against one URL and hands the outcome to a
 * WebServiceNetworkTask. Each instance derives its own client from the static shared client,
 * adding timeouts, an NTLM authenticator, an SSO authorization interceptor, an optional progress
 * interceptor and, below API 22, TLS 1.2 settings. internalLoad either keeps the raw bytes of a
 * GET or posts the JSON parameters and parses the reply into the shape picked by the response
 * format. Failures go through handleError, which writes to the log database and drives the task's
 * failure path. Separate methods stream a download onto disk and an upload from a byte offset,
 * with progress throttled to about one report per 400 ms.
 */
package de.bralevel.dashface.network;

import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.features.certificatePinning.PublicKeyUtil;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.helper.Tls12SocketFactory;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.UserCredential;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Authenticator;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.lang3.time.StopWatch;
import org.json.JSONObject;

public class WebServiceHandler {

	/**
	 * Set only through setDownloadProgressHandler while the client is built, so it is fixed for
	 * the life of the client.
	 */
	private IDownloadProgressListener downloadProgressHandler;

	public enum RequestMethod
	{
		GET, POST
	}

	public enum ResponseFormat
	{
		JSON, MAP, BOOLEAN, LIST
	}

	private OkHttpClient mClient;
	/**
	 * Filled only by a successful GET; POST results go to the task instead.
	 */
	private byte[] mResponseData;
	/**
	 * Start value for the download progress counter, so a resumed download reports bytes already
	 * on disk plus new ones.
	 */
	private long mTransferedBytes;
	private WebServiceNetworkTask mResultHandler;
	/**
	 * Holds the running call so abortRequest can cancel it while execute blocks on another thread.
	 */
	private Call mCall;
	private final String mServerUrl;

	private final RequestMethod mRequestMethod;

	/**
	 * Read by the interceptor when each response arrives, so a value set after construction still
	 * applies.
	 */
	private long mContentLength;
	
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");
	
	private static final String NTLM = "NTLM";
	
	private int mTimeout;
	
	private ResponseFormat mResponseFormat;
	
	private JSONObject mParams;

	/**
	 * Base for every per-instance client; newBuilder shares its connection pool and dispatcher
	 * while each instance changes only its own settings.
	 */
	private static final OkHttpClient sharedClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
	private PublicKeyUtil publicKeyUtil = PublicKeyUtil.getInstance();

	public WebServiceHandler(RequestMethod requestMethod, String serverUrl)
	{
		this(requestMethod, serverUrl, null);
	}

	public WebServiceHandler(RequestMethod requestMethod, String serverUrl, IDownloadProgressListener downloadProgressHandler)
	{
		mParams = new JSONObject();
		mTimeout = 0;

		// Set afterwards only by setDownloadProgressHandler, which also installs the progress
		// interceptor; with a null listener it stays null.
		this.downloadProgressHandler = null;

		mTransferedBytes = 0;

		mResponseFormat = ResponseFormat.MAP;
		
		mRequestMethod = requestMethod;
		mServerUrl = serverUrl;

		OkHttpClient.Builder builder = sharedClient.newBuilder();
		configureTimeout(builder);
		configureAuthentication(builder);
		// The interceptor is added before the progress interceptor, so both run on every call of
		// this client.
		NetworkInterfaceInstance.addSSOAuthorizationInterceptor(builder);

		if (downloadProgressHandler != null)
			setDownloadProgressHandler(builder, downloadProgressHandler);

		this.mClient = enableTls12OnPreLollipop(builder).build();
	}

	/**
	 * mTimeout is assigned before configureTimeout, so a positive timeout replaces the defaults;
	 * with 0 this matches the three-argument constructor.
	 */
	public WebServiceHandler(RequestMethod requestMethod, String serverUrl, IDownloadProgressListener downloadProgressHandler, int timeout)
	{
		mParams = new JSONObject();
		mTimeout = timeout;

		mTransferedBytes = 0;

		mResponseFormat = ResponseFormat.MAP;
		
		mRequestMethod = requestMethod;
		mServerUrl = serverUrl;

		OkHttpClient.Builder builder = sharedClient.newBuilder();
		configureTimeout(builder);
		configureAuthentication(builder);

		NetworkInterfaceInstance.addSSOAuthorizationInterceptor(builder);

		if (downloadProgressHandler != null)
			setDownloadProgressHandler(builder, downloadProgressHandler);

		mClient = enableTls12OnPreLollipop(builder).build();
	}

	public void setParams(JSONObject params)
	{
		this.mParams = params;
	}
	
	public void setResponseFormat(ResponseFormat responseFormat)
	{
		this.mResponseFormat = responseFormat;
	}

	/**
	 * Must be called before load or downloadStreamingFile, because the progress counter copies
	 * this value when a body is first read.
	 */
	public void setTransferedBytes(long transferedBytes){
		this.mTransferedBytes = transferedBytes;
	}
	public byte[] getResponseData() {
		return mResponseData;
	}

	public void load(WebServiceNetworkTask handler)
	{
		load(handler, 0);
	}
	/**
	 * attemps counts 503 retries already made; callers start at 0.
	 */
	public void load(WebServiceNetworkTask handler, int attemps)
	{
		internalLoad(handler, attemps);
	}
	/**
	 * A null or empty URL, or one starting with "[[", returns without touching the handler, so the
	 * task never gets a callback. The handler is stored first so handleError and abortRequest can
	 * reach it.
	 */
	private void internalLoad(WebServiceNetworkTask handler, int attemps)
	{
		// check if url is not empty
		if (mServerUrl != null && !mServerUrl.equals("") && !mServerUrl.startsWith("[["))
		{
			mResultHandler = handler;			
			Response throwResponse = null;

			// GET never calls the handler on success; the caller reads getResponseData. Only
			// failures are reported, via handleError.
			if (mRequestMethod == RequestMethod.GET)
			{
				try
				{
					// build the request object and execute it synchronously
					final Request request = new Request.Builder().url(mServerUrl).build();

					mCall = mClient.newCall(request);
					final Response response = mCall.execute();
					if (!response.isSuccessful())
					{
						response.close();
						handleError(new Exception("request not successful"));
					}
					else
						mResponseData = response.body().bytes();
				}
				catch(Exception e)
				{
					// error while retreiving web content
					handleError(e);
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					// The whole parameter object is sent as the JSON body; FORCE_NETWORK bypasses
					// any response cache.
					RequestBody body = RequestBody.create(JSON, mParams.toString());

					final Request request = new Request.Builder().url(mServerUrl).cacheControl(CacheControl.FORCE_NETWORK).post(body).build();

					mCall = mClient.newCall(request);

					Response response = mCall.execute();
					
					// Kept outside the try so the catch blocks can close a response that arrived
					// before parsing failed.
					throwResponse = response;
					
					if (response.isSuccessful())
					{
						// notify the progress listener that the download is finished
						if (downloadProgressHandler != null)
							downloadProgressHandler.downloadProgressFinished();
						
						// Success is recorded before parsing, so handleWebResult in the MAP branch
						// sees mSuccess true; a parse error lands in the catch and calls
						// handleError, which sets it back to false.
						mResultHandler.requestComplete(true, "download successful");

						// Only MAP ends in handleWebResult; BOOLEAN and LIST just store the value
						// with setResponse, so the task's success flag comes from requestComplete
						// alone.
						if (mResponseFormat == ResponseFormat.MAP)
						{
							Map<String, Object> map = Util.getObjectMapper().readValue(response.body().byteStream(), new TypeReference<Map<String, Object>>()
							{
							});
							response.body().close();
							mResultHandler.handleWebResult(map);
						}
						else if (mResponseFormat == ResponseFormat.BOOLEAN)
						{
							boolean successful = Util.getObjectMapper().readValue(response.body().byteStream(), new TypeReference<Boolean>(){});
							response.body().close();
							mResultHandler.setResponse(successful);
						}
						else if (mResponseFormat == ResponseFormat.LIST)
						{
							List<Map<String, Object>> myObjects = Util.getObjectMapper().readValue(response.body().byteStream(), new TypeReference<List<Map<String, Object>>>(){});
							response.body().close();
							mResultHandler.setResponse(myObjects);
						}
						else
						{
							String responseBody = response.body().string();
							
							JSONObject json = new JSONObject(responseBody);
						}
					}
					else
					{
						// 503 is the only status that is retried; each retry sleeps the configured
						// delay and calls load again with attemps plus one, recursing on the same
						// thread.
						if(response.code() == 503){
							// Example: with 3 allowed attempts, calls with attemps 0, 1 and 2
							// retry, and the call with 3 marks the server busy and fails.
							if (attemps < CoreModel.getInstance().getCredentials().getConnectionAttempts()){

								try {
									response.body().close();
									//wait some time
									Thread.sleep(CoreModel.getInstance().getCredentials().getConnectionAttemptDelay());
								}catch(Exception e){
									//ignore
								}
								//try it again
								this.load(handler, attemps + 1);
							}else{
								SyncUtils.setServerBusy(true, CoreModel.getInstance().getCurrentContext());
								response.close();
								handleError(new Exception("request not successful"));

							}
						}else{
							if(response != null && response.body() != null)
								response.close();
							handleError(new Exception("request not successful"));
						}
					}
				}
				catch(SSLPeerUnverifiedException e)
				{
					// A pinning mismatch is passed to PublicKeyUtil before the ordinary error path
					// runs.
					publicKeyUtil.handleFailedKeyPinning();
					if(throwResponse != null && throwResponse.body() != null)
						throwResponse.close();
					handleError(e);
					e.printStackTrace();
				}
				catch(Exception e)
				{
					if (throwResponse != null && throwResponse.body() != null)
						throwResponse.close();

					// error while retreiving web content
					handleError(e);
					e.printStackTrace();
				}
				
			}
		}
	}

	/**
	 * Blocks until the whole body is written. Returns true on success; on any failure it logs,
	 * marks the binary file Broken, saves it and returns false, without calling the task.
	 */
	public boolean downloadStreamingFile(File destPath, BinaryFileModel binaryFile)
	{
		final Request request = new Request.Builder().url(mServerUrl).build();
		mCall = mClient.newCall(request);

		try
		{
			Response response = mCall.execute();
			BufferedSink sink = null;
			try
			{
				if (!response.isSuccessful())
					throw new IOException("download not successful: " + response.code());
				// The appending sink adds to an existing file, which fits a resume where
				// mTransferedBytes already counts the bytes on disk.
				sink = Okio.buffer(Okio.appendingSink(destPath));
				sink.writeAll(response.body().source());
				sink.close();
			}
			finally
			{
				// Covers the failure path; after a normal close the second close has no effect.
				okhttp3.internal.Util.closeQuietly(sink);
				response.close();
			}

			if (downloadProgressHandler != null)
				downloadProgressHandler.downloadProgressFinished();

		}
		catch(Exception exception)
		{
			StringBuilder log = new StringBuilder();


			if(mServerUrl != null){
				log.append("URL: " + mServerUrl);
			}
			if(mParams != null){
				log.append(" Params: " + mParams.toString());
			}

			log.append(" Exception: " + exception.getLocalizedMessage());

			LogDatabaseService.INSTANCE.addLog(LogLevel.Network, "NetworkException" , log.toString());


			binaryFile.setTransferStatus(BinaryFileModel.TransferStatus.Broken);
			binaryFile.saveModel();

			return false;

		}
		return true;
	}

	/**
	 * Returns true only for a successful HTTP status; exceptions are logged and passed to
	 * requestNotSuccessful when a task is set, then false is returned.
	 */
	public boolean uploadStreamingFile(String remotePath, File localPath, long blockStart)
	{
		// LoadId names the remote target and Offset tells the server where this block starts in
		// the file, matching the bytes the body skips.
		final Request request = new Request.Builder()
				.url(mServerUrl)
				.addHeader("LoadId", remotePath)
				.addHeader("Offset", String.valueOf(blockStart))
				.post(new CountingFileRequestBody(localPath, MEDIA_TYPE_MARKDOWN, downloadProgressHandler, blockStart)).build();

		mCall = mClient.newCall(request);

		try
		{
			Response response = mCall.execute();
			boolean successful = response.isSuccessful();
			response.close();
			return successful;

		}
		catch(Exception e)
		{

			e.printStackTrace();

			StringBuilder log = new StringBuilder();

			if(mServerUrl != null){
				log.append("URL: " + mServerUrl);
			}
			if(mParams != null){
				log.append(" Params: " + mParams.toString());
			}

			log.append(" Exception: " + e.getLocalizedMessage());

			LogDatabaseService.INSTANCE.addLog(LogLevel.Network, "NetworkException" , log.toString());

			if (mResultHandler != null)
				mResultHandler.requestNotSuccessful(e);
		}
		return false;
	}
	
	/**
	 * Reports the timeout message even when no call is running; handleError then stays silent for
	 * the cancelled call, so the task gets one failure report.
	 */
	public void abortRequest()
	{
		if (mCall != null)
			mCall.cancel();
		
		if (mResultHandler != null)
		{
			mResultHandler.requestComplete(false, (String) DashfaceApplication.getInstance().getText(R.string.network_timeout));
			mResultHandler.handleWebResult(null);
		}	
	}
	
	/**
	 * Added as a network interceptor, so it wraps the bytes as they come off the network.
	 */
	private void configureProgressListener(OkHttpClient.Builder builder)
	{
		if (downloadProgressHandler != null)
		{
			final Interceptor interceptor = chain -> {
				Response originalResponse = chain.proceed(chain.request());
				// The length given to the listener is mContentLength, not the length the server
				// sends.
				return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), downloadProgressHandler, mContentLength)).build();
			};

			builder.networkInterceptors().add(interceptor);
		}
	}
	
	/**
	 * Example: mTimeout 60000 gives a 30000 ms connect and 60000 ms read and write; mTimeout 5000
	 * gives 5000 ms for all three. Zero or less uses 10 s connect and 1 min read and write.
	 */
	private void configureTimeout(OkHttpClient.Builder builder)
	{
		if (mTimeout > 0)
		{
			// the connect timeout is capped at 30 seconds
			builder.connectTimeout(Math.min(30 * 1000, mTimeout), TimeUnit.MILLISECONDS);

			builder.writeTimeout(mTimeout, TimeUnit.MILLISECONDS);
			builder.readTimeout(mTimeout, TimeUnit.MILLISECONDS);
		}
		else
		{
			builder.connectTimeout(10 * 1000, TimeUnit.MILLISECONDS);

			builder.writeTimeout(1, TimeUnit.MINUTES);
			builder.readTimeout(1, TimeUnit.MINUTES);
		}
	}
	
	private void configureAuthentication(OkHttpClient.Builder builder)
	{
		// OkHttp calls this after a 401 challenge; returning null stops the retry and the 401
		// response is returned as the result.
		Authenticator authenticator = (route, response) -> {
			List<String> WWWAuthenticate = response.headers().values("WWW-Authenticate");

			if(!isNTLMAuth(WWWAuthenticate))
				return null;

			String authToken = null;
			NTLMEngineImpl engine = new NTLMEngineImpl();

			// A bare "NTLM" header is the first challenge and is answered with a type 1 message;
			// otherwise the server has sent its type 2 challenge.
			if (WWWAuthenticate.contains("NTLM"))
			{
				// send type 1 message
				try
				{
					authToken = "NTLM " + engine.generateType1Msg(null, null);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// send type 3 message --> real credentials
				try
				{
					// substring(5) drops the "NTLM " prefix of the first header; the password
					// comes from the network-auth field of the stored credentials.
					UserCredential credential = DashfaceApplication.getInstance().getCoreModel().getCredentials();

					//get the type 2 message
					String type2Auth = WWWAuthenticate.get(0).substring(5);

					authToken = "NTLM " + engine.generateType3Msg(credential.getUserName(), credential.getNetworkAuthPassword(), "", "android-device", type2Auth);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			// If building the message threw, no retry is attempted.
			if (authToken == null)
				return null;

			return response.request().newBuilder()
					.header("Authorization", authToken)
					.build();
		};

		builder.authenticator(authenticator);
	}
	
	/**
	 * Enable TLS 1.2 on devices below API level 22.
	 * 
	 * @param client
	 * The OkHttp builder used to build the client object.
	 * 
	 * @return
	 * The OkHttp builder.
	 */
	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
	  // From API 22 on, the platform defaults are kept and the builder is returned unchanged.
	  if (Build.VERSION.SDK_INT < 22) {
	    try {
	      SSLContext sc = SSLContext.getInstance("TLSv1.2");
	      sc.init(null, null, null);

	      client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

	      // Specs are tried in list order: TLS 1.2 with modern suites first, then the compatible
	      // spec, then cleartext for http URLs.
	      ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
	      .tlsVersions(TlsVersion.TLS_1_2)
	      .build();

	      List<ConnectionSpec> specs = new ArrayList<ConnectionSpec>();
	      specs.add(cs);
	      specs.add(ConnectionSpec.COMPATIBLE_TLS);
	      specs.add(ConnectionSpec.CLEARTEXT);

	      client.connectionSpecs(specs);
	    } catch (Exception exc) {
	      Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
	    }
	  }

	  return client;
	}
	
	/**
	 * Uses the modern TLS connection spec extended by additional ECDSA CBC cipher suites.
	 */
	private void configureTLSLegacy(OkHttpClient.Builder builder)
	{
		List<CipherSuite> cipherSuites = new ArrayList<>();
		cipherSuites.addAll(ConnectionSpec.MODERN_TLS.cipherSuites());
	
		// add the ECDSA AES CBC cipher suites
		cipherSuites.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA);
		cipherSuites.add(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA);

		builder.connectionSpecs(Arrays.asList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
				.cipherSuites(cipherSuites.toArray(new CipherSuite[0])).build(), ConnectionSpec.CLEARTEXT));
	}
	
	/**
	 * Does nothing without a result handler or for a cancelled call, which abortRequest reports;
	 * otherwise logs URL and params, then drives the task's failure path with a null result.
	 */
	private void handleError(Exception e)
	{
		if (mResultHandler != null && (mCall == null || !mCall.isCanceled()))
		{
			StringBuilder log = new StringBuilder();


			if(mServerUrl != null){
				log.append("URL: " + mServerUrl);
			}
			if(mParams != null){
				log.append(" Params: " + mParams.toString());
			}

			log.append(" Exception: " + e.getLocalizedMessage());

			LogDatabaseService.INSTANCE.addLog(LogLevel.Network, "NetworkException" , log.toString());


			mResultHandler.requestComplete(false, e.getLocalizedMessage());
			mResultHandler.handleWebResult(null);
		}
	}
	
	/**
	 * Prefix match, so both the bare "NTLM" challenge and "NTLM <token>" count.
	 */
	private boolean isNTLMAuth(List<String> WWWAuthenticate)
	{
		for(String entry : WWWAuthenticate)
		{
			if (entry.startsWith(NTLM))
				return true;
		}
				
		return false;
	}
	
	/**
	 * Wraps a response body so each read adds to a running total and reports progress to the
	 * listener.
	 */
	private class ProgressResponseBody extends ResponseBody
	{

		private final ResponseBody responseBody;
		private final IDownloadProgressListener progressListener;
		private BufferedSource bufferedSource;
		private final long contentLength;

		public ProgressResponseBody(ResponseBody responseBody, IDownloadProgressListener progressListener, long contentLength)
		{
			this.responseBody = responseBody;
			this.progressListener = progressListener;
			this.contentLength = contentLength;
		}

		@Override
		public MediaType contentType()
		{
			return responseBody.contentType();
		}

		@Override
		public long contentLength()
		{
			return contentLength;
		}

		@Override
		public BufferedSource source()
		{
			// Created lazily and cached, so every caller reads through the same counting stream.
			if (bufferedSource == null)
			{
				bufferedSource = Okio.buffer(source(responseBody.source()));
			}

			return bufferedSource;
		}

		private Source source(Source source)
		{
			return new ForwardingSource(source)
			{
				// Starts at mTransferedBytes so a resumed download reports its total position
				// rather than only the new bytes.
				long totalBytesRead = mTransferedBytes;
				boolean watchRunning;
				final StopWatch watch = new StopWatch();

				@Override
				public long read(Buffer sink, long byteCount) throws IOException
				{
					if (!watchRunning)
					{
						watchRunning = true;
						watch.start();
					}

					long bytesRead = super.read(sink, byteCount);
					// Read returns -1 at end of stream, which must not lower the total.
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;

					// Reports only when more than 400 ms have passed, then restarts the watch; a
					// read that finishes sooner sends no final report here.
					if (watch.getTime() > 400)
					{
						// Example: 500 bytes already on disk, 250 read, length 1000 gives (500 +
						// 250) / 1000 * 100 = 75. Float division means a zero length gives
						// Infinity or NaN instead of throwing.
						float percentage = (float) totalBytesRead / contentLength * 100;
						progressListener.downloadProgressChanged(percentage, totalBytesRead, contentLength);

						watch.reset();
						watch.start();
					}

					return bytesRead;
				}

				@Override
				public void close() throws IOException
				{
					// A body closed unread never started the watch.
					if (watchRunning)
						watch.stop();

					super.close();
				}
			};
		}
	}

	/**
	 * Needs to be set before the response arrives, because the interceptor reads it per response.
	 */
	public void setContentLength(long contentLength)
	{
		mContentLength = contentLength;
	}

	/**
	 * Streams a file from a byte offset as the request body and reports upload progress against
	 * the full file length.
	 */
	public class CountingFileRequestBody extends RequestBody
	{
		private static final int SEGMENT_SIZE = 2048;

		private final File file;
		private final MediaType contentType;
		private final IDownloadProgressListener listener;
		private final long offset;

		public CountingFileRequestBody(File file, MediaType contentType, IDownloadProgressListener listener, long offset)
		{
			this.file = file;
			this.contentType = contentType;
			this.listener = listener;
			this.offset = offset;
		}

		@Override
		public long contentLength()
		{
			// Example: a 10000 byte file with offset 4096 sends 5904 bytes.
			return file.length() - offset;
		}

		@Override
		public MediaType contentType()
		{
			return contentType;
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException
		{
			// Counts from the offset, so the percentage reflects the position in the whole file.
			long totalBytesRead = offset;

			Source source = null;

			try
			{
				FileInputStream stream = new FileInputStream(file);

				if (offset > 0)
					stream.skip(offset);

				source = Okio.source(stream);

				StopWatch watch = new StopWatch();
				watch.start();

				long read;
				// Reads up to 2048 bytes straight into the sink's buffer, so nothing is copied
				// through a separate array.
				while((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1)
				{
					totalBytesRead += read;

					// flush per segment
					sink.flush();

					if (listener != null && watch.getTime() > 400)
					{
						// Example: offset 4096 plus 2048 sent of a 10000 byte file gives 6144 /
						// 10000 * 100 = 61.44.
						float percentage = (float) totalBytesRead / file.length() * 100;
						listener.downloadProgressChanged(percentage, totalBytesRead, file.length());

						watch.reset();
						watch.start();
					}
				}

				watch.stop();
			}
			finally
			{
				// Runs on failure too, so a listener, when set, always gets a last report with the
				// bytes written so far.
				if (listener != null)
				{
					float percentage = (float) totalBytesRead / file.length() * 100;
					listener.downloadProgressChanged(percentage, totalBytesRead, file.length());
				}

				okhttp3.internal.Util.closeQuietly(source);
			}
		}
	}

	public IDownloadProgressListener getDownloadProgressHandler() {
		return downloadProgressHandler;
	}

	/**
	 * Must run during construction, since the interceptor can only be added while the builder is
	 * still open.
	 */
	private void setDownloadProgressHandler(OkHttpClient.Builder builder, IDownloadProgressListener downloadHandler) {

		downloadProgressHandler = downloadHandler;

		configureProgressListener(builder);
	}
}
