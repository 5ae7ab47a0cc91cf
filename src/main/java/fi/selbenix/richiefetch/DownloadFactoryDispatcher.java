package fi.selbenix.richiefetch;

import com.android.billingclient.api.BillingResult;

import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IManifestFileDownloadFactory;

import java.util.ArrayList;
import java.util.List;

// Shared callback object that forwards to the owning class's lambda bodies
public final class DownloadFactoryDispatcher implements IManifestFileDownloadFactory {
    public final Object first;
    public final Object second;

    public DownloadFactoryDispatcher(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final IFileDownload getFileDownload(String url, String fileName, long fileSize, String downloadedFilePath, boolean allowCache) {
        return Fetch.createFileDownload((Fetch) this.first, (DeduplicationDownloader) this.second, url, fileName, fileSize, downloadedFilePath, allowCache);
    }

    public final void onSkuDetailsResponse(BillingResult billingResult, List list) {
        // Valid only on an instance built with an ArrayList and an UpdateProductsResult.
        ProductDetails.$r8$lambda$TDTdl5E7F5yHZPeN7mKo3NiAIUI((ArrayList) this.first, (ProductDetails.UpdateProductsResult) this.second, billingResult, list);
    }
}
