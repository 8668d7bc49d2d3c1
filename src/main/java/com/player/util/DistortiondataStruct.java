/*
 * Maps points through lens-distortion models for panoramic images, taking polynomial terms from
 * the Image's first LenParam or from its own a to d fields. WidegetUV and getRealXY move a point
 * radially about a centre. WidegetXY applies a fixed camera model with radial and tangential
 * terms. GetDistortValue picks a radial polynomial by an integer camera flag.
 */
package com.player.util;

import android.graphics.PointF;

import com.player.data.panoramas.Image;
import com.player.data.panoramas.LenParam;

/*
 * 失真参数表
 */

public class DistortiondataStruct {
	
	/*原图像信息*/
	Image imgdata;
	/*图像焦距*/
	float f;
	/*最大角度,直径*/
	float max_dr;
	/*最大角度,半径*/
	float maxangle;
	

	
	
	/**
	 * The image must hold at least one LenParam before WidegetUV or getRealXY is called, since
	 * both read index 0.
	 */
	public DistortiondataStruct(Image imagedata){
			imgdata = imagedata;
			
	}
	
	
	
	public PointF WidegetUV(float x,float y){
		LenParam lenParm = imgdata.lenParam.get(0);
		float xu = x;
		float yu = y;
		float u = 0.0f;
		float v = 0.0f;
		double un = 0.0;
		double vn = 0.0;
		double delt_d = Math.sqrt((double)(xu-u)*(xu-u)+(double)(yu-v)*(yu-v));
		// This quartic's linear term is 1-a-b-c, so a radius of 1 maps to 1. The point keeps its
		// direction, takes this new length, and is shifted from [-1,1] into [0,1]; for example,
		// (1,0) gives (1,0.5).
		double du = lenParm.a*Math.pow(delt_d, 4) + lenParm.b*Math.pow(delt_d, 3) +
				lenParm.c*Math.pow(delt_d, 2)+(1-lenParm.a-lenParm.b-lenParm.c)*delt_d;
		
		// At the origin the direction would divide by zero, so the point is mapped linearly
		// instead.
		if(du==0){
			un = 0.5+xu*0.5f;
			vn = 0.5+yu*0.5f;
		}else {
			un = 0.5+(xu/Math.sqrt(xu*xu+yu*yu))*du*0.5;
			vn = 0.5+(yu/Math.sqrt(xu*xu+yu*yu))*du*0.5;
		}
		
		// Results outside the unit square collapse to (0,0).
		if(un<0||vn<0||un>1||vn>1){
			return new PointF(0, 0);
		}
		
		return new PointF((float)un, (float)vn);
	}
	
	
	public PointF WidegetXY(float x,float y){
		
		double fx = 1.0928187767925504E3;
		double fy = 1.0980415827532480E3;
		double cx = 0.9595000000000000E3;
		double cy = 0.5395000000000000E3;
		double k1 = -0.396215262868891642E0;
		double k2 = 0.172266814249884931E0;
		double k3 = 0.3767705866388858E-1;
		double p1 = 0.928883645086378E-4;
		double p2 = -0.157466260140768425E-3;
		double u = x;
		double v = y;
		// Pixel coordinates are normalized by focal lengths and principal point, bent by radial
		// k1–k3 and tangential p1–p2 terms, and mapped back to pixels; a point at (cx, cy) comes
		// back unchanged.
		double xu = (u-cx)/fx;
		double yu = (v-cy)/fy;
		double r2 =xu*xu+yu*yu;
		PointF p = new PointF();
		double xd = xu*(1+k1*r2+k2*r2*r2+k3*r2*r2*r2)+2*p1*xu*yu+p2*(r2+2*xu*xu);
		double yd = yu*(1+k1*r2+k2*r2*r2+k3*r2*r2*r2)+p1*(r2+2*yu*yu)+2*p2*xu*yu;
		u = fx*xd+cx;
		v = fy*yd+cy;
		p.x = (float) u;
		p.y = (float) v;
		return p;
	}
	
	public PointF getRealXY(float x,float y){
		float xu= x;
		float yu= y;
		
		LenParam lenParm = imgdata.lenParam.get(0);	
		double xi = lenParm.centerx;
		double yi = lenParm.centery;
		
		// A dr of zero makes xw and yw non-finite.
		int r=lenParm.dr;
		
		double xw = (xu-xi)/r;
		double yw = (yu-yi)/r;
		double delt_r = Math.sqrt(xw*xw+yw*yw);
		double r1 = lenParm.a*delt_r*delt_r*delt_r + lenParm.b*delt_r*delt_r +
				lenParm.c*delt_r+(1-lenParm.a-lenParm.b-lenParm.c);
		// ds reduces to |1/r1|, so each point slides along its ray from the lens centre. The cubic
		// equals 1 at a normalized radius of 1, so points on that circle stay put.
		double d = r1*delt_r;
		if(d==0){
			return new PointF(x, y);
		}
		double ds = Math.abs((delt_r)/d);
		double xs,ys;
		xs = xi+xw*ds*r;
		ys = yi+yw*ds*r;
		
		// Points landing outside the image, or within one pixel of the right or bottom edge,
		// return (0,0).
		if(xs < 0 || ys <0 || xs >=imgdata.width -1 || ys >=imgdata.height-1){
			return new PointF(0, 0);
		}else{
			return new PointF((float)xs, (float)ys);
		}	
		
	}
	
	public float GetThetasDistortValue(float data){
		return data;
	}
	public float GetReal3DDistortValue(float data){
		return data;
	}
	
	/*双鱼眼*/
	public  float GetDetuTwinsDistortValue(float data,LenParam len){
		return (len.a*data*data*data*data+len.b*data*data*data+len.c*data*data+(1-len.a-len.b-len.c)*data);
	}
	
	/*F4*/
	public float GetDetuF4DistortValue(float data,LenParam len){
		return (len.a*data*data*data*data+len.b*data*data*data+len.c*data*data+(1-len.a-len.b-len.c)*data);
	}
	
	
	public float GetInstaDistortValue(float data,LenParam len){
		// Terms a, b and c are scaled by 1e-9, 1e-7 and 1e-6, d is the linear term, and a fixed
		// offset is added.
		return (float) (len.a*Math.pow(10, -9)*Math.pow(data,4)+len.b*Math.pow(10, -7)*Math.pow(data,3)+len.c*Math.pow(10, -6)*Math.pow(data, 2)+len.d*data+0.0007);
	}
	
	
	public float GetDistortValue(float data,LenParam len ){
		float ret = 0;
		
		// This overload always uses the twin-fisheye polynomial.
		return GetDetuTwinsDistortValue(data,len);

	}
	
	
	/**
	 * For the callers that keep the distortion terms a, b, c and d on the image itself.
	 */
	public float GetDistortValue(float data,int flag){
		// The image's own coefficients are wrapped in a fresh LenParam so the flag switch can use
		// them.
		LenParam len = new LenParam();
		len.a = imgdata.a;
		len.b = imgdata.b;
		len.c = imgdata.c;
		len.d = imgdata.d;
		return GetDistortValue(data,flag,len);
	}
	
	
	public float GetDistortValue(float data,int flag,LenParam len){
		float ret = 0;
		switch (flag) {
		case 2003: // Thetas
			ret = GetThetasDistortValue(data);
			break;
		case 2002: // Twins
			ret = GetDetuTwinsDistortValue(data,len);
			break;
		case 2005: // Real3D
			ret = GetReal3DDistortValue(data);
			break;
		case 4001: // F4
			ret = GetDetuF4DistortValue(data,len);
			break;
		case 2004: // Insta
			ret = GetInstaDistortValue(data,len);
			break;
			

		// Unknown flags yield 0.
		default:
			break;
		}
		return ret;
	}
}
