/*
 * Adapts a list of coupon types into list rows. A null entry inflates the empty_list_item layout,
 * and any other entry inflates the given resource and writes its name and cost into the tv_title
 * view.
 */
package nz.co.norrivio.paymypark.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import nz.co.norrivio.paymypark.R
import nz.co.norrivio.paymypark.models.CouponType

/**
 * List adapter that shows each [CouponType] with its name and cost.
 */
class CouponNestedListAdapter(context: Context, private val resource: Int, data: List<CouponType?>) :
    ArrayAdapter<CouponType?>(context, resource, data) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var data: List<CouponType?> = ArrayList(data)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        return if (item == null) inflater.inflate(R.layout.empty_list_item, null)
        else {
            val view = inflater.inflate(resource, null)
            view.findViewById<TextView>(R.id.tv_title)?.text =
                String.format("%s $%.2f", item.couponName, item.couponCost)
            view
        }
    }
}
