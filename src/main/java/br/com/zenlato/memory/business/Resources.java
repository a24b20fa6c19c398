/*
 * Reads string arrays and drawable ids from the app's resources through the given context and
 * returns them as new mutable lists. Product names come from an array whose name is built at
 * runtime as the given prefix plus "ProductName". Level backgrounds are resolved by treating each
 * entry of the backgroundLevel array as a drawable name and collecting its id.
 */
package br.com.zenlato.memory.business;

import android.content.Context;

import br.com.zenlato.memory.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Resources {
	private Context context;

	public Resources(Context context) {
		this.context = context;
	}
	
	public List<String> getNameProduct(String resource) {
		String nameResource = resource + "ProductName";		
		Integer idResource = context.getResources().getIdentifier(nameResource,
										   		  				 "array", 
										           				  context.getPackageName());
		
		String[] productsName = context.getResources().getStringArray(idResource);	
		return new ArrayList<String>(Arrays.asList(productsName));
	}
	
	public List<String> getNameBackgroundCard() {				
		String[] nameBackgrounds = context.getResources().getStringArray(R.array.backgroundCard);
		return new ArrayList<String>(Arrays.asList(nameBackgrounds));		
	}
	
	public List<Integer> getImageBackgroundLevel() {
		List<Integer> result = new ArrayList<Integer>();
		List<String> nameBackgrounds = Arrays.asList(context.getResources().getStringArray(R.array.backgroundLevel));
		
		for (String nameProduct : nameBackgrounds) {
			// getIdentifier returns 0 when no drawable has that name, and that 0 is added to the
			// list unchanged, keeping positions aligned with the name array.
			int idProduct = context.getResources().getIdentifier(nameProduct,
									  				 "drawable", 
									           		  context.getPackageName());
			
			result.add(idProduct);
		}
			
		return result;
	}
}
