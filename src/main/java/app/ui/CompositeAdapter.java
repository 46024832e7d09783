/*
 * Merges several ArrayAdapters into one sectioned list, with each section drawn as a header row
 * followed by that section's rows. Sections keep their insertion order in a LinkedHashMap. The
 * header adapter holds the section names in the same order, so header index and section index line
 * up. Every position lookup walks the sections, subtracting each section's size plus one for its
 * header, until the position falls inside a section.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.renrinex.jaltalio.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompositeAdapter extends BaseAdapter {

    /**
     * Keyed by section name; the position walks all rely on this map iterating in insertion order.
     */
    public final Map sections = new LinkedHashMap();
    public final ArrayAdapter headerAdapter;

    public CompositeAdapter(Context context) {
        this.headerAdapter = new ArrayAdapter(context, R.layout.list_header);
    }

    private void addAll(ArrayAdapter adapter, Collection list) {
        for (Object obj : list) {
            adapter.add(obj);
        }
    }

    public void addSection(String section, ArrayAdapter adapter) {
        this.headerAdapter.add(section);
        sections.put(section, adapter);
    }

    /**
     * The section must exist: for an unknown name the lookup returns null and the clear call
     * throws. appendToSection, by contrast, ignores an unknown name.
     */
    public void clearSection(String section) {
        ArrayAdapter adapter = (ArrayAdapter) this.sections.get(section);
        adapter.clear();
        this.notifyDataSetChanged();
    }

    public void appendToSection(String section, List list) {
        ArrayAdapter adapter = (ArrayAdapter) this.sections.get(section);
        if (adapter != null) {
            this.addAll(adapter, list);
            adapter.notifyDataSetChanged();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Each section counts its rows plus one header row; for example, sections of 2 and 3 items
        // give 7.
        int total = 0;
        Iterator iter = sections.values().iterator();
        while (iter.hasNext()) {
            Adapter adapter = (Adapter) iter.next();
            total = total + (adapter.getCount() + 1);
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        Iterator iter = sections.keySet().iterator();
        while (iter.hasNext()) {
            Object section = iter.next();
            Adapter adapter = (Adapter) sections.get(section);
            int count = adapter.getCount() + 1;
            // Position 0 within the current section is its header, so the section name is
            // returned. For example, with sections of 2 and 3 items, position 3 first drops the 3
            // rows of the first section and then lands on the second header.
            if (position == 0) return section;
            if (position < count) return adapter.getItem(position - 1);
            position -= count;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is reserved for headers, and each section's own types are shifted past those of
        // the sections before it. For example, a first section with two types uses 1 and 2, and
        // the next section starts at 3.
        int type = 1;
        Iterator iter = sections.keySet().iterator();
        while (iter.hasNext()) {
            Object section = iter.next();
            Adapter adapter = (Adapter) sections.get(section);
            int count = adapter.getCount() + 1;
            if (position == 0) return 0;
            if (position < count)
                return type + adapter.getItemViewType(position - 1);
            position -= count;
            type += adapter.getViewTypeCount();
        }
        // Reached only for positions past the end of the list.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = 0;
        Iterator iter = sections.keySet().iterator();
        while (iter.hasNext()) {
            Object section = iter.next();
            Adapter adapter = (Adapter) sections.get(section);
            int count = adapter.getCount() + 1;
            if (position == 0)
                return (headerAdapter.getView(sectionIndex, convertView, parent));
            if (position < count)
                return (adapter.getView(position - 1, convertView, parent));
            position -= count;
            sectionIndex++;
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        Iterator iter = sections.values().iterator();
        while (iter.hasNext()) {
            Adapter adapter = (Adapter) iter.next();
            total = total + adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers, which are type 0, are not selectable.
        return (getItemViewType(position) != 0);
    }
}
