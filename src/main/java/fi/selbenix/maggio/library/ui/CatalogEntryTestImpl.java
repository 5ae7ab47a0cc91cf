/*
 * Holds a fixed catalog entry, built from explicit values or from a Parcel, and answers the
 * CatalogEntry getters straight from its fields. The publish date comes in as a string; the
 * constructors keep that string and also parse it once into a Date. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, because the Parcel has no field
 * names. Members for disk, download and organization state return fixed values.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * Most fields are final and some are public, so callers can read them directly or through the
 * interface getters; neither path can change them after construction.
 */
public class CatalogEntryTestImpl implements Parcelable, CatalogEntry
{
  public final Uri uri;

  private final String mGuid;
  public final String encryptionIv;
  public final String processState;
  private final String mPublishDateString;
  private final String mProductTag;
  private final String mProduct;

  public final String singleProductIdentifier;
  public final String bundleProductIdentifier;
  public final String[] subscriptionProductIdentifiers;
  public final String purchasesDescription;
  private final String mProductName;

  private final String mName;
  private final String mDescription;

  private final String mCoverImageUrl;
  private final IntSize mCoverImageSize;
  public final boolean isAvailableFree;

  /**
   * Parsed from mPublishDateString in both constructors, so getPublishDate and
   * getPublishDateString always describe the same date.
   */
  private final Date mPublishDate;

  /**
   * Stores each argument unchanged; the array and IntSize references are kept as given, so later
   * changes by the caller to the array are seen here.
   */
  public CatalogEntryTestImpl(final Uri uri, final String guid, final String encryptionIv, final String processState, final String publishDate,
      final String productTag, final String product, final String singleProductIdentifier, final String bundleProductIdentifier,
      final String[] subscriptionProductIdentifiers, final String purchasesDescription, final String productName, final String name,
      final String description, final String coverImageUrl, final IntSize coverImageSize, final boolean isAvailableFree)
  {
    this.uri = uri;
    mGuid = guid;
    this.encryptionIv = encryptionIv;
    this.processState = processState;
    mPublishDateString = publishDate;
    mProductTag = productTag;
    mProduct = product;
    this.singleProductIdentifier = singleProductIdentifier;
    this.bundleProductIdentifier = bundleProductIdentifier;
    this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
    this.purchasesDescription = purchasesDescription;
    mProductName = productName;
    mName = name;
    mDescription = description;
    mCoverImageUrl = coverImageUrl;
    mCoverImageSize = coverImageSize;
    this.isAvailableFree = isAvailableFree;

    // Parsing runs after all fields are assigned; the same call is repeated at the end of the
    // Parcel constructor.
    mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(publishDate);
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("CatalogEntryTestImpl{");
    sb.append("uri=").append(uri);
    sb.append(", guid='").append(mGuid).append('\'');
    sb.append(", encryptionIv='").append(encryptionIv).append('\'');
    sb.append(", processState='").append(processState).append('\'');
    sb.append(", publishDate='").append(mPublishDateString).append('\'');
    sb.append(", productTag='").append(mProductTag).append('\'');
    sb.append(", singleProductIdentifier='").append(singleProductIdentifier).append('\'');
    sb.append(", bundleProductIdentifier='").append(bundleProductIdentifier).append('\'');
    sb.append(", subscriptionProductIdentifiers=").append(Arrays.toString(subscriptionProductIdentifiers));
    sb.append(", purchasesDescription='").append(purchasesDescription).append('\'');
    sb.append(", productName='").append(mProductName).append('\'');
    sb.append(", name='").append(mName).append('\'');
    sb.append(", description='").append(mDescription).append('\'');
    sb.append(", coverImageUrl='").append(mCoverImageUrl).append('\'');
    sb.append(", coverImageSize=").append(mCoverImageSize);
    sb.append('}');
    return sb.toString();
  }

  /*
   * Parcelable implementation
   */
  public static final Creator<CatalogEntryTestImpl> CREATOR = new Creator<CatalogEntryTestImpl>()
  {
    @Override
    public CatalogEntryTestImpl createFromParcel(final Parcel parcel)
    {
      return new CatalogEntryTestImpl(parcel);
    }

    @Override
    public CatalogEntryTestImpl[] newArray(final int i)
    {
      // Returns an array of i nulls, which Parcel code then fills with createFromParcel results.
      return new CatalogEntryTestImpl[i];
    }
  };

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel destination, final int flags)
  {
    // The write order here must match the read order in CatalogEntryTestImpl(Parcel) exactly;
    // moving or inserting one write shifts every later read onto the wrong field. uri and
    // mCoverImageSize use writeValue, which records their type so readValue can rebuild them.
    destination.writeValue(uri);
    destination.writeString(mGuid);
    destination.writeString(encryptionIv);
    destination.writeString(processState);
    destination.writeString(mPublishDateString);
    destination.writeString(mProductTag);
    destination.writeString(mProduct);
    destination.writeString(singleProductIdentifier);
    destination.writeString(bundleProductIdentifier);
    destination.writeStringArray(subscriptionProductIdentifiers);
    destination.writeString(purchasesDescription);
    destination.writeString(mProductName);
    destination.writeString(mName);
    destination.writeString(mDescription);
    destination.writeString(mCoverImageUrl);
    destination.writeValue(mCoverImageSize);
    // Parcel has no boolean write in this form, so the flag is sent as a byte, 1 for true and 0
    // for false.
    destination.writeByte((byte)(isAvailableFree ? 1 : 0));
  }

  /**
   * Reads fields in the order writeToParcel wrote them; the class loaders passed to readValue let
   * the Uri and IntSize objects be recreated.
   */
  public CatalogEntryTestImpl(final Parcel source)
  {
    uri = (Uri) source.readValue(Uri.class.getClassLoader());
    mGuid = source.readString();
    encryptionIv = source.readString();
    processState = source.readString();
    mPublishDateString = source.readString();
    mProductTag = source.readString();
    mProduct = source.readString();
    singleProductIdentifier = source.readString();
    bundleProductIdentifier = source.readString();
    subscriptionProductIdentifiers = source.createStringArray();
    purchasesDescription = source.readString();
    mProductName = source.readString();
    mName = source.readString();
    mDescription = source.readString();
    mCoverImageUrl = source.readString();
    mCoverImageSize = (IntSize) source.readValue(IntSize.class.getClassLoader());
    isAvailableFree = (0 != source.readByte());

    // The Date is not sent in the Parcel; it is rebuilt from the string, just as the main
    // constructor does.
    mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
  }

  /*
   * CatalogEntry implementation
   */
  @Override
  public String getGuid()
  {
    return mGuid;
  }

  @Override
  public UUID getUuid()
  {
    // Parses the guid on each call; UUID.fromString throws IllegalArgumentException if mGuid is
    // not in the hyphenated UUID form, and NullPointerException if it is null.
    return UUID.fromString(mGuid);
  }

  @Override
  public String getCoverImageUrl()
  {
    return mCoverImageUrl;
  }

  @Override
  public IntSize getCoverImageSize() { return mCoverImageSize; }

  @Override
  public String getName()
  {
    return mName;
  }

  @Override
  public String getDescription()
  {
    return mDescription;
  }

  @Override
  public Date getPublishDate()
  {
    return mPublishDate;
  }

  @Override
  public String getPublishDateString()
  {
    return mPublishDateString;
  }

  @Override
  public String getProductTag()
  {
    return mProductTag;
  }

  @Override
  public String getProduct()
  {
    return mProduct;
  }

  /**
   * The organization tag, disk state, download date and presentation readiness are not stored;
   * these getters always return null or false.
   */
  @Override
  public String getOrganizationTag()
  {
    return null;
  }

  @Override
  public String getPurchasesDescription() { return purchasesDescription; }

  @Override
  public String getProductName() { return mProductName; }

  @Override
  public boolean isOnDisk()
  {
    return false;
  }

  @Override
  public String getSingleProductIdentifier()
  {
    return singleProductIdentifier;
  }

  @Override
  public String getBundleProductIdentifier()
  {
    return bundleProductIdentifier;
  }

  @Override
  public String[] getSubscriptionProductIdentifiers()
  {
    return subscriptionProductIdentifiers;
  }

  @Override
  public boolean getContainsIapProducts()
  {
    // True when any one of the three identifier fields is non-null. An empty subscription array
    // still counts: with single and bundle both null and subscriptions equal to new String[0], the
    // result is true.
    return (singleProductIdentifier != null) || (bundleProductIdentifier != null) || (subscriptionProductIdentifiers != null);
  }

  @Override
  public boolean isAvailableFree()
  {
    return isAvailableFree;
  }

  @Override
  public Date getDownloadDate()
  {
    return null;
  }

  @Override
  public boolean isReadyToBePreparedForPresentation()
  {
    return false;
  }
}
