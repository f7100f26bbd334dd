package com.sybeto.android.aws;

import android.content.Context;
import android.content.Intent;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.sybeto.android.base.AndroidInterfaceBridge;

/**
 * S3 client and TransferUtility for one region. Without IAM keys the requests are anonymous, so
 * the objects must be public. The system property "s3.endpoint" points the client at another
 * S3 server, addressed by path (endpoint/bucket/key).
 */
public class S3Base extends AndroidInterfaceBridge {
    protected TransferUtility transferUtility;

    public S3Base(Context context)
    {
        this(Regions.DEFAULT_REGION.getName(), context);
    }

    public S3Base(String regionName, Context context)
    {
        init(new AnonymousAWSCredentials(), regionName, context);
    }

    public S3Base(String IAM_KEY, String IAM_SECRET, String regionName, Context context)
    {
        init(new BasicAWSCredentials(IAM_KEY, IAM_SECRET), regionName, context);
    }

    private void init(AWSCredentials credentials, String regionName, Context context)
    {
        Context appContext = context.getApplicationContext();
        AmazonS3Client s3Client = new AmazonS3Client(credentials, Region.getRegion(Regions.fromName(regionName)));
        String endpoint = System.getProperty("s3.endpoint");
        if (endpoint != null) {
            s3Client.setEndpoint(endpoint);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        // Since SDK 2.7 TransferUtility no longer starts the service that pauses and resumes
        // transfers as the network comes and goes: the app starts it.
        appContext.startService(new Intent(appContext, TransferService.class));
        transferUtility = TransferUtility.builder().s3Client(s3Client).context(appContext).build();
    }
}
