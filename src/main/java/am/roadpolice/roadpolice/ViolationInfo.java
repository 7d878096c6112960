/*
 * Holds one traffic violation for a vehicle and passes it between components as a Parcelable.
 * Amounts arrive as text and keep only their digits; the getters derive the paid state, a short
 * date and the letter and digit parts of the plate from the stored fields. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them.
 */
package am.roadpolice.roadpolice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ViolationInfo implements Parcelable {

	public static final int COL_VEHICLE_REG_NUM     = 0;
	public static final int COL_OWNER_FULL_NAME     = 1;
	public static final int COL_OWNER_ADDRESS       = 2;
	public static final int COL_TO_PAY              = 3;
	public static final int COL_PAYED               = 4;
	public static final int COL_CAR_MODEL           = 5;
	public static final int COL_DATE                = 6;
	public static final int COL_THE_DECISION        = 7;
	public static final int COL_PIN                 = 8;

	private final String mVehicleRegistrationNumber;

	private String mCurrency;

	private int mToPay;

	private int mPayed;

	private String mOwnerFullName;

	private String mOwnerAddress;

	private String mCarModel;

	private String mCertificateNumber;

	private String mDate;

	private String mPin;

	public ViolationInfo(String vehicleRegistrationNumber) {
		mVehicleRegistrationNumber = vehicleRegistrationNumber;
	}

	/**
	 * The reads must follow writeToParcel field for field; swapping two of them would put values
	 * into the wrong fields.
	 */
	private ViolationInfo(Parcel parcel) {
		mVehicleRegistrationNumber = parcel.readString();
		mOwnerFullName = parcel.readString();
		mOwnerAddress = parcel.readString();
		mCurrency = parcel.readString();
		mToPay = parcel.readInt();
		mPayed = parcel.readInt();
		mCertificateNumber = parcel.readString();
		mDate = parcel.readString();
		mPin = parcel.readString();
		mCarModel = parcel.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public ViolationInfo createFromParcel(Parcel parcel) {
			return new ViolationInfo(parcel);
		}

		@Override
		public ViolationInfo[] newArray(int size) {
			return new ViolationInfo[size];
		}

	};

	public String getCarModel() {
		return mCarModel;
	}

	public String getOwnerName() {
		return mOwnerFullName;
	}

	public String getOwnerAddress() {
		return mOwnerAddress;
	}

	/**
	 * Paid once the paid amount reaches the amount due: 5000 due and 5000 paid gives true, 3000
	 * paid gives false.
	 */
	public boolean isPayed() {
		return mToPay <= mPayed;
	}

	public int getPayed() {
		return mPayed;
	}

	public String getPin() {
		return mPin;
	}

	public String getRegNum() {
		// Throws NullPointerException when the constructor got null.
		return mVehicleRegistrationNumber.toUpperCase();
	}

	public String getCerNum() {
		// Throws NullPointerException if setCertificateNumber was never called.
		return mCertificateNumber.toUpperCase();
	}

	public String getDate() {
		// Keeps the first ten characters when the value has at least ten, otherwise returns it
		// unchanged, including null or empty.
		return  !TextUtils.isEmpty(mDate) && mDate.length() >= 10
				 ? mDate.substring(0, 10)
				 : mDate
		;
	}

    public String getToPay() {
		return Integer.toString(mToPay);
	}

	public String getCarPlateSerial() {
		// Removing every digit leaves the letter series: "12 AB 345" becomes "AB".
		return mVehicleRegistrationNumber
				.replaceAll("\\d", "")
				.trim();
	}

	public String getCarPlateStart() {
        // The series is used as a regular-expression separator; for "12 AB 345" index 0 is "12 "
        // and index 1, read by getCarPlateEnd, is " 345", spaces kept.
        return mVehicleRegistrationNumber.split(getCarPlateSerial())[0];
	}

	public String getCarPlateEnd() {
		return mVehicleRegistrationNumber.split(getCarPlateSerial())[1];
	}

    public void setOwnerFullName(String ownerFullName) {
		this.mOwnerFullName = ownerFullName;
	}

	public void setOwnerAddress(String ownerAddress) {
		this.mOwnerAddress = ownerAddress;
	}

	public void setToPay(String toPay) {
		// Every non-digit is dropped before parsing, so "5 000 due" gives 5000; text without any
		// digit makes parseInt throw NumberFormatException.
		this.mToPay = Integer.parseInt(
				toPay.replaceAll("\\D+","")
		);
	}
	
	public void setPayed(String payed) {
		this.mPayed = Integer.parseInt(
				payed.replaceAll("\\D+","")
		);
	}

	public void setCarModel(String carModel) {
		this.mCarModel = carModel;
	}

	public void setCertificateNumber(String certificateNumber) {
		this.mCertificateNumber = certificateNumber;
	}

	public void setDate(String date) {
		this.mDate = date;
	}

	public void setPin(String pin) {
		this.mPin = pin;
	}

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mVehicleRegistrationNumber);
		dest.writeString(mOwnerFullName);
		dest.writeString(mOwnerAddress);
		dest.writeString(mCurrency);
		dest.writeInt(mToPay);
		dest.writeInt(mPayed);
		dest.writeString(mCertificateNumber);
		dest.writeString(mDate);
		dest.writeString(mPin);
		dest.writeString(mCarModel);
    }

	@Override
	public String toString() {
		// Currency, certificate number, date and pin are left out of this text.
		return "Vehicle Reg Num: " + mVehicleRegistrationNumber + "\n" +
		       "Owner Full Name: " + mOwnerFullName + "\n" +
		       "Owner Address:   " + mOwnerAddress + "\n" +
		       "To Pay:          " + mToPay + "\n" +
		       "Payed:           " + mPayed + "\n" +
		       "Car Model:       " + mCarModel + "\n"
		;
	}

}
