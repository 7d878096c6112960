/*
 * Binds each ViolationInfo to a row_violation_details row for a ListView. getCount and getView
 * read the list reference kept in the constructor, the same one handed to ArrayAdapter. Rows are
 * recycled through a view holder stored in the view's tag, so findViewById runs only when a row is
 * first inflated. Each bind fills the car, plate, date and cost text and picks a green or red
 * status badge and label from isPayed.
 */
package am.roadpolice.roadpolice;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ViolationInfoAdapter extends ArrayAdapter<ViolationInfo> {
    private final Context mContext;
    /**
     * Kept so getCount and getView index the list directly rather than going through
     * ArrayAdapter's accessors.
     */
    private final ArrayList<ViolationInfo> mList;

    public ViolationInfoAdapter(Context context, ArrayList<ViolationInfo> list) {
        super(context, R.layout.row_violation_details, list);
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // attached; otherwise the holder cached in the tag is reused.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // attachToRoot is false because the ListView adds the returned row itself; parent is
            // still passed so the row's layout params resolve.
            convertView = inflater.inflate(R.layout.row_violation_details, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ViolationInfo violationInfo = mList.get(position);

        viewHolder.textViewCarModel.setText(violationInfo.getCarModel());
        viewHolder.textViewCarPlateStart.setText(violationInfo.getCarPlateStart());
        viewHolder.textViewCarPlateSerial.setText(violationInfo.getCarPlateSerial());
        viewHolder.textViewCarPlateEnd.setText(violationInfo.getCarPlateEnd());
        viewHolder.textViewViolationDate.setText(violationInfo.getDate());
        // Cost is the amount, a space, then the currency string; for example a toPay of 5000
        // becomes "5000 " followed by txtCurrency.
        viewHolder.textViewViolationCost.setText(String.format("%s %s", violationInfo.getToPay(),
                mContext.getString(R.string.txtCurrency)));

        // setBackground exists only from API 16 (JELLY_BEAN); older devices fall back to
        // setBackgroundDrawable, and the TargetApi annotation keeps lint from flagging the newer
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            viewHolder.textViewPayedStatus
                    .setBackgroundDrawable(violationInfo.isPayed() ? mContext.getResources().getDrawable(
                            R.drawable.rounded_payed_status_green) : mContext.getResources().getDrawable(
                            R.drawable.rounded_payed_status_red));
        } else {
            viewHolder.textViewPayedStatus
                    .setBackground(violationInfo.isPayed() ? mContext.getResources().getDrawable(
                            R.drawable.rounded_payed_status_green) : mContext.getResources().getDrawable(
                            R.drawable.rounded_payed_status_red));
        }

        // Background and label are both set on every bind, so a recycled row never keeps the
        // previous item's status.
        viewHolder.textViewPayedStatus.setText(violationInfo.isPayed() ? mContext.getString(R.string.txtIsPayed)
                : mContext.getString(R.string.txtNotPayed));
        return convertView;

    }

    /**
     * Holds the seven TextViews of one row, looked up once per inflated view.
     */
    private static class ViewHolder {

        private TextView textViewCarModel;
        private TextView textViewCarPlateStart;
        private TextView textViewCarPlateSerial;
        private TextView textViewCarPlateEnd;
        private TextView textViewViolationDate;
        private TextView textViewViolationCost;
        private TextView textViewPayedStatus;

        private ViewHolder(View view) {
            textViewCarModel = (TextView) view.findViewById(R.id.textViewCarModel);
            textViewCarPlateStart = (TextView) view.findViewById(R.id.textViewCarRegNumberStart);
            textViewCarPlateSerial = (TextView) view.findViewById(R.id.textViewCarRegNumberSerial);
            textViewCarPlateEnd = (TextView) view.findViewById(R.id.textViewCarRegNumberEnd);
            textViewViolationDate = (TextView) view.findViewById(R.id.textViewViolationDate);
            textViewViolationCost = (TextView) view.findViewById(R.id.textViewViolationCost);
            textViewPayedStatus = (TextView) view.findViewById(R.id.textViewPayedStatus);
        }
    }
}
