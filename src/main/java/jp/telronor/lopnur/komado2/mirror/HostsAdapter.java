/*
 * Supplies the list of discovered hosts to a list view. update swaps in the caller's list and
 * clear swaps in an empty one, and each triggers a redraw. getView reuses rows through a cached
 * Holder and fills in the host name, or a placeholder for old hosts, plus an icon that shows
 * whether a password is needed.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import jp.telronor.lopnur.komado2.mirror.communication.HostInformation;

public class HostsAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private List<HostInformation> hosts = Collections.emptyList();

    public HostsAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void update(List<HostInformation> hosts) {
        // The list is kept by reference rather than copied, so the caller's later edits only show
        // once the view is redrawn.
        this.hosts = hosts;
        notifyDataSetChanged();
    }

    public void clear() {
        this.hosts = Collections.emptyList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.hosts.size();
    }

    @Override
    public Object getItem(int position) {
        return this.hosts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id changes whenever the list order changes.
        return position;
    }

    /**
     * Cached in the row's tag, so findViewById runs only when a new row is inflated.
     */
    private static class Holder {
        public ImageView secureImage;
        public TextView hostName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HostInformation item = (HostInformation) getItem(position);
        final View view;
        final Holder holder;
        if (convertView == null) {
            holder = new Holder();
            view = this.inflater.inflate(R.layout.list_item_host, null);
            holder.secureImage = view.findViewById(R.id.imageViewSecure);
            holder.hostName = view.findViewById(R.id.textViewHost);
            view.setTag(holder);
        }
        else {
            view = convertView;
            // A recycled row always has a Holder, because every row inflated above sets one as its
            // tag.
            holder = (Holder)view.getTag();
        }

        // Hosts older than protocol version 300 get a placeholder name
        if (item.getVersion() >= 300) {
            holder.hostName.setText(item.getName());
        }
        else {
            holder.hostName.setText(R.string.old_version_item_name);
        }

        // Hosts that need a password get the secure_host icon, and the others get the plain host
        // icon.
        final Drawable drawable = item.isNeedsPassword() ?
                this.context.getResources().getDrawable(R.drawable.secure_host) :
                this.context.getResources().getDrawable(R.drawable.host);
        holder.secureImage.setImageDrawable(drawable);

        return view;
    }

}
